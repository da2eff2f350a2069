/*
 * Runs the launch and sign-in screen. On start it reads the stored user state and, when online and
 * signed in, compares the channel data version saved on the Parse installation with the server's
 * to decide whether the session is kept or cleared. Signed-in users are sent on to Home or
 * DrivingAssistantHome. Others get a two-step form: it first looks up the businesses for the
 * email, then sends the email and password. A successful login stores tokens, permissions and ids
 * in AppStateManager, writes the data version to the installation, and loads the distribution
 * channel and its content before opening Home.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.lw.plsapidal.core.Callback;
import com.lw.plsapidal.core.Mapper;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Account;
import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.entities.Business;
import com.lw.plsapidal.model.entities.BusinessPayload;
import com.lw.plsapidal.model.entities.ChatCenterDepartment;
import com.lw.plsapidal.model.entities.ClickToCall;
import com.lw.plsapidal.model.entities.DistributionChannel;
import com.lw.plsapidal.model.entities.LeadAccount;
import com.lw.plsapidal.model.entities.Promotion;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.entities.SessionPayload;
import com.lw.plsapidal.model.entities.TermAndCondition;
import com.lw.plsapidal.model.parseQueries.AccountParseListener;
import com.lw.plsapidal.model.parseQueries.AccountParseManager;
import com.lw.plsapidal.model.queries.QDevices;
import com.lw.plsapidal.model.queries.QUsers;
import com.lw.plsapidal.rest.HttpAuthTask;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.core.ParseWrapper;
import com.lw.tracking.mobile.cloudgps.repositories.AnalyticsTrackingManagerRepository;
import com.lw.tracking.mobile.cloudgps.utils.CoachMark;
import com.lw.tracking.mobile.cloudgps.utils.CoachMarkButtonSettings;
import com.lw.tracking.mobile.cloudgps.utils.CoachMarkInterface;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Splash extends FragmentActivity implements OnHttpErrorListener, AccountParseListener,CoachMarkInterface,OnRefreshTokenListener {
	private Button btnSignIn;
	private LinearLayout signInBox;
	private EditText txtEmail;
	private EditText txtPassword;
	private Button btnNext;

	private LinearLayout lylEmail;
	private LinearLayout lylPassword;
	private LinearLayout lylBtnLogin;

	private Button btnForgotPassword;
	/**
	 * Filled only when the email lookup returns more than one business; goToBusiness serializes it
	 * for BusinessSelector.
	 */
	private ArrayList<Business> businesses = new ArrayList<Business>();
	ProgressView loading;
	
	private boolean isDevMode = true;
	/**
	 * Request code for BusinessSelector; onActivityResult acts only on this code together with
	 * RESULT_OK.
	 */
	private static final int REQUEST_BUSINESS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		AnalyticsTrackingManagerRepository.setScreenView(this ,Splash.this.getClass().getName(),"splash_screen");
		// Views and listeners must exist before onStart, which writes into txtEmail.
		this.initViews();
	}

	/**
	 * Runs the app version check off the main thread. For a signed-in user with a valid version it
	 * chains the channel data version check; every other case goes straight to start().
	 * isValidVersion returns true, so in practice the user state alone decides.
	 */
	private class InvalidateVersionTask extends AsyncTask<Boolean, Void, Object> {
		@Override
		protected Object doInBackground(Boolean... params) {
			return isValidVersion();
		}

		@Override
		protected void onPostExecute(Object result) {
			// The cast relies on doInBackground returning a Boolean.
			if (AppStateManager.getUserState() == Main.UserStates.SignedIn && (Boolean)result) {
				new InvalidateChannelDataVersionTask().execute();
			}else{
				start();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Setting the text fires the shared TextWatcher, which stores the email back and refreshes
		// both buttons' enabled state.
		txtEmail.setText(AppStateManager.getUserEmail() != null ? AppStateManager.getUserEmail() : "");

		// Offline there is no version check, so the stored user state routes directly. onStart
		// runs again whenever the activity returns to the foreground, for example after
		// BusinessSelector or the terms screen, so these checks repeat then.
		if (!Main.isInternetAvailable()) {
			start();
		} else {
			new InvalidateVersionTask().execute();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onRefreshToken(Authentication authentication) {
		// Persists the refreshed authentication through AuthenticationManager, the same store that
		// the QUsers and QDevices constructors here read their access and refresh tokens from.
		AuthenticationManager.upsertAuthInfo(authentication, this);
	}

	/**
	 * Always true, so InvalidateVersionTask never blocks a route on the app version.
	 */
	private Boolean isValidVersion() {
		return true;
	}

	/**
	 * Blocking Parse calls, so this is only called from a background task. Example: installation
	 * version 2 and server version 3 gives false. A ParseException (the lookup failed) gives true,
	 * so the stored user state decides the route as it does offline.
	 */
	private Boolean isValidChannelDataVersion() {
		try {
			int installationDistributionChannelDataVersion = ParseInstallation.getCurrentInstallation().getInt("DistributionChannelDataVersion");
			int distributionChannelDataVersion = ParseQuery.getQuery("DistributionChannel").whereContains("name", getString(R.string.app_name)).getFirst().getInt("version");

			// Equal versions count as valid; only a server version newer than the installation's
			// forces a new sign-in.
			if(installationDistributionChannelDataVersion >= distributionChannelDataVersion) {
				return true;
			}
			else {
				return false;
			}
		} catch (ParseException e) { Log.e("Exception", e.toString()); }
		return true;
	}

	/**
	 * Routes on the stored user state. NoUser and SignedOut stay here to sign in; any other state
	 * counts as a live session and leaves Splash, choosing the driving assistant when its module
	 * was left started.
	 */
	private void start() {
		if (AppStateManager.getUserState() == Main.UserStates.NoUser || AppStateManager.getUserState() == Main.UserStates.SignedOut) {
			// The GONE check keeps the logo and fade animations from replaying when onStart runs
			// again with the box already shown.
			if (this.signInBox.getVisibility() == View.GONE){
				this.showLoginBox();
			}
		} 
		else{

			if (AppStateManager.retrieveDrivingModuleState() == Main.DrivingModuleState.STARTED){
				startActivity(new Intent(Splash.this, DrivingAssistantHome.class));
				// finish() removes Splash from the back stack, so Back from the next screen does
				// not return here.
				finish();
			}else{
				startActivity(new Intent(Splash.this, Home.class));
				finish();
			}

		}
	}

	private void initViews() {

		this.lylEmail = (LinearLayout)findViewById(R.id.lnlEmail);
		this.lylPassword = (LinearLayout)findViewById(R.id.lnlPassword);
		this.lylBtnLogin = (LinearLayout)findViewById(R.id.lnlBtnLogin);

		signInBox = (LinearLayout) findViewById(R.id.signinBoxSplash);

		txtEmail = (EditText) findViewById(R.id.txtEmailSplash);
		txtPassword = (EditText) findViewById(R.id.txtPasswordSplash);

		// One watcher serves both fields, so a change in either one recomputes both buttons. It
		// refers to btnNext and btnSignIn, which are assigned further down; this works because no
		// text changes before initViews returns. The email is stored on every change, and
		// HttpAuthTask later reads that stored value as the login name.
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String email = txtEmail.getText().toString();
				boolean e = Main.isValidEmail(email);
				boolean p = Main.isValidPassword(txtPassword.getText().toString());

				btnNext.setEnabled(e);
				btnSignIn.setEnabled(p);
				AppStateManager.setUserEmail(email);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		};

		txtEmail.addTextChangedListener(watcher);
		txtPassword.addTextChangedListener(watcher);

		btnSignIn = (Button) findViewById(R.id.btnSignIn);
		btnSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Log event request sign-in from splash screen
				AnalyticsTrackingManagerRepository.logEvent("login_request");

				// Hides the keyboard before hideLoginBox animates the form away.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);
				Splash.this.login();
			}
		});

		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			/*=============================================================================================================================*/
			/*looks up the businesses of the entered email: with exactly one the password field is shown,
			with several the business selector is opened*/
			@Override
			public void onClick(View v) {
				// Disabled while the lookup runs, so a second tap cannot send another request.
				btnNext.setEnabled(false);
				// Splash is passed as the last two arguments; it implements both
				// OnHttpErrorListener and OnRefreshTokenListener.
				final QUsers qUsers = new QUsers(AuthenticationManager.accessToken(Main.context), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(), getApplicationContext(), Splash.this, Splash.this);
				BusinessPayload p = new BusinessPayload();
				p.email = txtEmail.getText().toString();
				p.packageName = getPackageName();
				qUsers.getBusiness(p, new SimpleCallback<Response<ArrayList<Business>>>() {
					@Override
					public void done(final Response<ArrayList<Business>> response) {
						// An error and an empty list are handled alike, and OK on the message
						// shows the sign-in box again. Example: with one business its skin and
						// WebSocket URL are stored directly; with three, the selector opens.
						if (response.error != null || response.value.size() == 0) {
							new MessageBox().setMessage(Splash.this.getString(R.string.signin_error), new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialogInterface, int i) {
											  			Splash.this.showLoginBox();
														}
											  }).show(Splash.this.getFragmentManager(), MessageBox.class.toString());
						} else if (response.value.size() == 1) {
							// The skin stored here is what the later QUsers, QDevices and
							// HttpAuthTask calls read through getUserSkin.
							AppStateManager.setUserSkin(response.value.get(0).skin);
							AppStateManager.saveWebSocket(response.value.get(0).commandsWebSocketServerUrl);
							showPasswordStep();
						}else{
							businesses = response.value;
							goToBusiness();
                        }
					}
				});
			}
		});
		
		ImageButton btncancel=(ImageButton)findViewById(R.id.btnCancel);
		btncancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reverses showPasswordStep and returns the form to the email step.
				lylEmail.setVisibility(View.VISIBLE);
				lylPassword.setVisibility(View.GONE);
				lylBtnLogin.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);
				btnForgotPassword.setVisibility(View.GONE);

			}
		});

		btnForgotPassword = (Button) findViewById(R.id.btnForgotPassword);
		// Hidden until showPasswordStep reveals it.
		btnForgotPassword.setVisibility(View.GONE);
		btnForgotPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AnalyticsTrackingManagerRepository.logEvent("forgot_access_link_open");
				Intent intent = new Intent(Splash.this, ResetPassword.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * Logs the login screen view and slides the logo up. Only after that animation ends is the box
	 * made visible and faded in, so the form appears once the logo has moved.
	 */
	private void showLoginBox() {
		AnalyticsTrackingManagerRepository.setScreenView(this ,Splash.this.getClass().getName(),"login_screen");
		Animation translate = AnimationUtils.loadAnimation(Splash.this, R.anim.signin_logo_translate_up);
		translate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				signInBox.setVisibility(View.VISIBLE);
				Animation fade = AnimationUtils.loadAnimation(Splash.this, R.anim.signin_box_fade_in);
				signInBox.startAnimation(fade);
			}
		});
		findViewById(R.id.logo).startAnimation(translate);
	}

	/**
	 * Fades the box out and slides the logo down; both animations start at the end of the method.
	 * The login request is tied to the end of the logo animation, so it is sent only after the
	 * logo has moved.
	 */
	private void hideLoginBox() {
		Animation fadeOut = AnimationUtils.loadAnimation(Splash.this, R.anim.signin_box_fade_out);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				signInBox.setVisibility(View.GONE);
			}
		});

		Animation translate = AnimationUtils.loadAnimation(Splash.this, R.anim.signin_logo_translate_down);
		translate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}


			/*=============================================================================================================================*/
			/*sends the credentials to the login service and, on success, requests the access token */
			@Override
			public void onAnimationEnd(Animation animation) {
				btnNext.setEnabled(false);
				final QUsers qUsers = new QUsers(AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(), getApplicationContext(), Splash.this, Splash.this);
				// Email and password are read from the fields when the animation ends, not at the
				// moment the button was tapped.
				SessionPayload p = new SessionPayload();
				p.email = txtEmail.getText().toString();
				p.password = txtPassword.getText().toString();

				qUsers.login(p, new SimpleCallback<Response<JsonNode>>() {
						/*=============================================================================================================================*/
						/*shows a message for errors, wrong credentials or users without devices,
						and opens the terms and conditions if they were not accepted */
					@Override
					public void done(Response<JsonNode> response) {
						if (response.error != null) {
							new MessageBox().setMessage(Splash.this.getString(R.string.signin_error),  new DialogInterface.OnClickListener() {
																									public void onClick(DialogInterface dialogInterface, int i) {
															  			Splash.this.showLoginBox();
																									}
														  }).show(Splash.this.getFragmentManager(), MessageBox.class.toString());
						} else if (!Boolean.valueOf(response.value.get("success").asBoolean())){ /*validate password*/
							new MessageBox().setMessage(Splash.this.getString(R.string.wrong_credentials),  new DialogInterface.OnClickListener() {
																											public void onClick(DialogInterface dialogInterface, int i) {
																			  										Splash.this.showLoginBox();
																											}
														  						}).show(Splash.this.getFragmentManager(), MessageBox.class.toString());
						} else if(!Boolean.valueOf(response.value.get("areTermsOfUseAccepted").asBoolean())) {
							goTermsConditionsFeedback();
						} else if(response.value.get("devicesImeis").size() == 0) {
							new MessageBox().setMessage(Splash.this.getString(R.string.device_inactive_message),  	new DialogInterface.OnClickListener() {
																													public void onClick(DialogInterface dialogInterface, int i) {
																					  										Splash.this.showLoginBox();
																													}
																		  								}).show(Splash.this.getFragmentManager(), MessageBox.class.toString());
						} else {
							// The password is sent again, this time to obtain tokens. The email
							// comes from AppStateManager, which the watcher keeps equal to
							// txtEmail.
							new HttpAuthTask().execute(HttpAuthTask.TAG_GRANT_TYPE_ACCESS, AppStateManager.getUserEmail(), txtPassword.getText().toString(), AppStateManager.getUserSkin(), new Callback<Authentication, HttpError>() {
								@Override
								public void done(Authentication authentication) {
									// Tokens are stored first, because the QDevices request in
									// getMenuEntriesfromParse reads them from
									// AuthenticationManager.
									AuthenticationManager.upsertAuthInfo(authentication, getBaseContext());

									Boolean isAdminUser = Boolean.valueOf(response.value.get("isAdminUser").asBoolean());

									// Reset so an admin flag from an earlier login does not carry
									// over; the branches below set it again where it applies.
									AppStateManager.setAdminUser(false);

									// For a non-admin user, admin rights come only from a feature
									// with readWrite and code 7. Example: features {code 3,
									// readWrite} and {code 7, readWrite} set the flag; a code 7
									// entry with only read does not.
									if(!isAdminUser) {
										Iterator<JsonNode> iterator = response.value.get("features").iterator();
										// Every entry is scanned, so both flags can be set in
										// either order. The DynamicForms permission is only ever
										// set to true here, never cleared.
										while (iterator.hasNext()) {
											JsonNode node = iterator.next();
											Boolean readWrite = node.get("readWrite").asBoolean();
											Boolean read = node.get("read").asBoolean();
											int code = node.get("feature").get("code").asInt();
											String viewId = node.get("feature").get("viewId").asText();
											if (read && viewId.equals("Settings.DynamicForms")) {
												AppStateManager.setDynamicFormReadPermission(true);
											}
											if (readWrite && code == 7)
											{
												AppStateManager.setAdminUser(true);
											}
										}
									} else {
										// An admin user keeps the flag whatever the features say.
										// The scan only looks for the DynamicForms read permission
										// and stops at the first match.
										AppStateManager.setAdminUser(true);
										Iterator<JsonNode> iterator = response.value.get("features").iterator();
										while (iterator.hasNext()) {
											JsonNode node = iterator.next();
											Boolean readWrite = node.get("readWrite").asBoolean();
											Boolean read = node.get("read").asBoolean();
											String viewId = node.get("feature").get("viewId").asText();
											if (read && viewId.equals("Settings.DynamicForms")) {
												AppStateManager.setDynamicFormReadPermission(true);
												break;
											}
										}
									}

									// The map flag, ids and driver flag are copied into
									// AppStateManager before Parse is updated with the user id and
									// skin.
									AppStateManager.setHasMobileNativeMap(response.value.get("hasMobileNativeMap").asBoolean());

									long id = response.value.get("userId").longValue();
									AppStateManager.setUserId(id);
									AppStateManager.setClientId(response.value.get("clientId").asLong());
									AppStateManager.setUserDriver(response.value.get("isDriver").asBoolean());
									ParseWrapper.updateUserId(id);
									ParseWrapper.updateSkin(AppStateManager.getUserSkin());
									//Store the distribution channel data version on the current installation
									setParseDistributionChannel();
									// Picks one device IMEI at random for the channel lookup.
									// nextInt(n) returns 0 to n-1, and n is at least one because
									// of the devicesImeis check above; with 3 IMEIs the index is
									// 0, 1 or 2. If no generator is available the index stays 0,
									// which selects the first IMEI.
									int randomDevice = 0;
									try {
										// getInstanceStrong exists from API 26; older versions use
										// SHA1PRNG.
										SecureRandom sr = Build.VERSION.SDK_INT >= 26 ? SecureRandom.getInstanceStrong() : SecureRandom.getInstance("SHA1PRNG");
										randomDevice = sr.nextInt(response.value.get("devicesImeis").size());
									} catch (NoSuchAlgorithmException e) {
										Log.e("Exception", e.toString());
									}
									AppStateManager.storeUnits(Mapper.Serialize(response.value.get("units")));
									
									// Continues the chain: the channel lookup leads to the content
									// load, and its handler here ends in goToHome.
									getMenuEntriesfromParse(response.value.get("devicesImeis").get(randomDevice).asText());

									// User properties are set last, after clientId has been
									// stored, because they read it back from AppStateManager.
									Map<String, String> dimensions = new HashMap<>();
									dimensions.put("user_domain", "fleet");
									dimensions.put("user_subdomain", AppStateManager.getUserSkin());
									dimensions.put("app_name", getString(R.string.app_name));
									dimensions.put("client_Id", String.valueOf(AppStateManager.getClientId()));
									AnalyticsTrackingManagerRepository.setUserProperty(dimensions);
								}
								@Override
								public void error(HttpError error) {
									// A token failure leaves the user state unchanged and, after
									// OK, shows the sign-in box again.
									new MessageBox().setMessage(Splash.this.getString(R.string.signin_error),  new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialogInterface, int i) {
											Splash.this.showLoginBox();
										}
									}).show(Splash.this.getFragmentManager(), MessageBox.class.toString());
								}
							});
						}
					}
				});
			}			
		});
		findViewById(R.id.logo).startAnimation(translate);
		signInBox.startAnimation(fadeOut);
	}

	/**
	 * Collects drawable ids named carousel_image_0 followed by the index, from 1 to the count in
	 * R.string.carousel_images; with a count of 3 that is carousel_image_01 to carousel_image_03.
	 * getIdentifier returns 0 for a missing name, and that 0 is added to the list unchanged.
	 */
	private void showCarousel() {
		ArrayList<Integer> carouselImages = new ArrayList<Integer>();
		for (int i = 1; i <= Integer.parseInt(getString(R.string.carousel_images)); i++) {
			int id = getResources().getIdentifier("carousel_image_0" + i, "drawable", getPackageName());
			carouselImages.add(id);
		}
		CoachMarkButtonSettings buttonSettings = new CoachMarkButtonSettings(View.VISIBLE, View.INVISIBLE, View.VISIBLE);
		CoachMark mark = new CoachMark(this, Integer.parseInt(getString(R.string.carousel_images)), carouselImages, buttonSettings);
		mark.showCoachMarkOnActivity(5);
	}

	/**
	 * Only hides the form; the listener on hideLoginBox's logo animation sends the request.
	 */
	private void login() {
		hideLoginBox();	
	}


    /**
     * On an error it shows the sign-in error and, on OK, the sign-in box again, so the user stays
     * on Splash and can retry.
     */
    private void getMenuEntriesfromParse(String id) {
    	// Built with the tokens and skin that were just stored during login.
    	QDevices qDevices = new QDevices(AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(), getApplicationContext(), this, this);
    	qDevices.getDistributionChannel(id, new SimpleCallback<Response<DistributionChannel>>() {
			@Override
			public void done(Response<DistributionChannel> response) {
				if (response.error != null) {
					new MessageBox().setMessage(Splash.this.getString(R.string.signin_error),  new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							Splash.this.showLoginBox();
						}
					}).show(Splash.this.getFragmentManager(), MessageBox.class.toString());
					return;
				}
				// The channel is stored first, and the content load is given the id read back from
				// AppStateManager. Splash is passed as the listener, and onGetAllContent below is
				// the handler that goes on to Home.
				AppStateManager.setDistributionChannelId(response.value);
		        AccountParseManager accountParseManager =  new AccountParseManager(Splash.this);
		        accountParseManager.getAllContent(AppStateManager.getDistributionChannelId() ,Splash.this);	
			}
        });
	}

	/**
	 * Works like getMenuEntriesfromParse but loads the fleet content through getAllContentFleet;
	 * the matching listener method here is onGetAllContentFleet. On an error it hides the loading
	 * view and shows no message.
	 */
	private void setDistributionChannel(String id) {
		QDevices qDevices = new QDevices(AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(), getApplicationContext(), this, this);
    	qDevices.getDistributionChannel(id, new SimpleCallback<Response<DistributionChannel>>() {
            @Override
            public void done(Response<DistributionChannel> response) {
                if(response.error != null) {
                    loading.hide();
                    return;
                }
                AppStateManager.setDistributionChannelId(response.value);
                AccountParseManager accountParseManager =  new AccountParseManager(Splash.this);
                accountParseManager.getAllContentFleet(AppStateManager.getDistributionChannelId());
            }
        });
	}
	
	/**
	 * The account callbacks of AccountParseListener have no use on this screen and do nothing.
	 */
	@Override
	public void onGetActiveAccount(Account account) {
	}
	
	@Override
	public void onAddAccount() {
	}

	@Override
	public void onAddLeadAccount() {
	}

	@Override
	public void onGetDefaultAccount(Account account) {
	}

	@Override
	public void onDeleteAccount() {
	}

	@Override
	public void onGetAccountByEmail(Account account){
	}

	@Override
	public void onGetLeadAccountByInstallationId(LeadAccount account) {
	}

	@Override
	public void onGetAllAccounts(List<Account> account){
	}

	/**
	 * Stores the carousel and banner URLs, then goToHome marks the user as signed in.
	 */
	@Override
	public void onGetAllContentFleet(String carouselUrls, String coBrandingBannerImageUrl) {
		AppStateManager.setContenfulCarousel(carouselUrls);
		AppStateManager.setCobrandingBannerImageUrl(coBrandingBannerImageUrl);
		goToHome();
	}

	/**
	 * Only the menu entries, the co-branding banner URL and the click-to-call list are stored. The
	 * other arguments are not kept.
	 */
	@Override
	public void onGetAllContent(String contenfulCarousel,
			                    String contenfulMenuEntries,
			                    String cobrandingUrl,
			                    String helpChannelUrl,
			                    List<ClickToCall> clickToCallEntries,
			                    List<ChatCenterDepartment> chatCenterDepartmentEntries,
			                    List<TermAndCondition> termAndConditions) {
		//set the entry Menu on prefernces
		AppStateManager.setContenfulMenuEntries(contenfulMenuEntries);
		AppStateManager.setCobrandingBannerImageUrl(cobrandingUrl);

		//set the clickToCall on preferences
		Gson gson = new Gson();
		// Click-to-call entries are kept as a Gson JSON string.
		AppStateManager.setClickToCallEntries(gson.toJson(clickToCallEntries));

		goToHome();
	}

	@Override
	public void onGetAllPromotions(List<Promotion> promotion) {

	}

	@Override
	public void onCustomCoachMarkButtonClick() {
		
	}

    /**
     * The user state becomes SignedIn only here, at the end of the login chain. A login
     * interrupted before this point leaves start() in a later onStart showing the sign-in form
     * again.
     */
    private void goToHome() {
        AppStateManager.setUserState(Main.UserStates.SignedIn);
        startActivity(new Intent(Splash.this, Home.class));
        finish();
    }

    /**
     * Splash is not finished, so it stays underneath the terms screen and its onStart runs again
     * on return.
     */
    private void goTermsConditionsFeedback() {
		startActivity(new Intent(Splash.this, TermsConditionsFeedbackActivity.class));
	}
    
    /**
     * Switches the form to the password step. The email row and Next are hidden; the password row,
     * the login button and the forgot-password link are shown. btncancel reverses this.
     */
    private void showPasswordStep() {
		lylEmail.setVisibility(View.GONE);
		lylPassword.setVisibility(View.VISIBLE);
		lylBtnLogin.setVisibility(View.VISIBLE);
		btnNext.setVisibility(View.GONE);
		btnForgotPassword.setVisibility(View.VISIBLE);
	}

	/**
	 * BusinessSelector has stored the chosen business's skin and WebSocket URL.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_BUSINESS && resultCode == RESULT_OK) {
			showPasswordStep();
		}
	}

    /**
     * Passes the businesses as a Jackson JSON string extra. If serialization fails, the failure is
     * only logged and the selector does not open.
     */
    private void goToBusiness() {
		try {
			Intent i = new Intent(Splash.this, BusinessSelector.class);
			i.putExtra("businesses", new ObjectMapper().writeValueAsString(this.businesses));
			startActivityForResult(i, REQUEST_BUSINESS);
		} catch (IOException e) {
			Log.e("Exception", e.toString());
		}
    }

    /**
     * Makes blocking Parse calls for the query and the save. It writes the server's channel data
     * version onto the installation, so the next signed-in launch passes isValidChannelDataVersion
     * until the server version rises. Example: server version 4 is stored as 4; once the server
     * has 5, 4 >= 5 fails and the local data is cleared. If the query fails, 1 is stored; a failed
     * save is only logged.
     */
    private void setParseDistributionChannel() {
		int distributionChannelDataVersion = 1;
		try {
			distributionChannelDataVersion = ParseQuery.getQuery("DistributionChannel").whereContains("name", getString(R.string.app_name)).getFirst().getInt("version");
		} catch (ParseException e) { Log.e("Exception", e.toString()); }

		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.put("DistributionChannelDataVersion", distributionChannelDataVersion);
		try {
			installation.save();
		} catch (ParseException e) { Log.e("Exception", e.toString()); }
	}

	/**
	 * Runs the blocking channel check off the main thread. A stale version clears the local
	 * storage and the stored tokens and shows the sign-in box without leaving Splash.
	 */
	private class InvalidateChannelDataVersionTask extends AsyncTask<Boolean, Void, Object> {
		@Override
		protected Object doInBackground(Boolean... params) {
			return isValidChannelDataVersion();
		}

		@Override
		protected void onPostExecute(Object result) {
			if ((Boolean)result) {
				start();
			}
			else {
				AppStateManager.deleteDataFromLocalStorage();
				AuthenticationManager.clearAuthInfo(Splash.this);
				showLoginBox();
			}
		}
	}

	@Override
	public void onHttpError(HttpError error) {
		// A 401 signs out only a signed-in user with a positive user id; any other 401 is ignored,
		// and no dialog is shown for a 401.
		if (error.getHttpStatusCode() == 401) {
			if (AppStateManager.getUserState() == Main.UserStates.SignedIn) {
				if (AppStateManager.getUserId() > 0) {
					AppStateManager.signOut();
				}
			}
		}
		else {
			// Building the dialog needs a live activity, so errors that arrive while Splash is
			// finishing are dropped.
			if (!isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Splash.this);
				builder.setTitle(getString(R.string.app_name));
				builder.setMessage(getString(R.string.message_error_server));
				// OK brings the sign-in box back if a step had hidden it, so the user can retry.
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						if (signInBox.getVisibility() == View.GONE)
							showLoginBox();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}
}
