/*
 * Runs Parse queries for one device installation and one distribution channel, turns the returned
 * ParseObjects into the app's entity classes and reports them through the AccountParseListener
 * given at construction. Every public method starts background work and returns at once; results
 * arrive later through the private on* helpers, which only forward to the listener. Account and
 * LeadAccount rows are keyed by the installation id read once in the constructor, while content
 * queries are keyed by distributionChannelId. getAllContent and getAllContentFleet run several
 * queries in parallel and use a DispatchGroup so the listener is called once, after the last sub
 * query finishes.
 */
package com.lw.plsapidal.model.parseQueries;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.lw.plsapidal.model.entities.Account;
import com.lw.plsapidal.model.entities.CarouselImage;
import com.lw.plsapidal.model.entities.ChatCenterDepartment;
import com.lw.plsapidal.model.entities.ClickToCall;
import com.lw.plsapidal.model.entities.CobrandingBanner;
import com.lw.plsapidal.model.entities.HelpChannel;
import com.lw.plsapidal.model.entities.LeadAccount;
import com.lw.plsapidal.model.entities.MenuEntry;
import com.lw.plsapidal.model.entities.Promotion;
import com.lw.plsapidal.model.entities.TermAndCondition;
import com.lw.plsapidal.utils.DispatchGroup;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * In charge of creating and getting the right file from PLS Api REST Hosted in Parse
 *
 */

public class AccountParseManager {

    /**
     * Receives every result; the on* helpers call it with no null check, so it must not be null.
     */
    private AccountParseListener accountParseListener;
    /**
     * Captured once at construction; its installation id scopes every Account and LeadAccount read
     * and write, tying those rows to this device.
     */
    private ParseInstallation parseInstallation;

    /**
     * Constructor
     * @param accountParseListener
     */

    public AccountParseManager(AccountParseListener accountParseListener) {
        this.accountParseListener = accountParseListener;
        // Parse must already be initialised before this manager is constructed, since the current
        // installation is read here.
        this.parseInstallation = ParseInstallation.getCurrentInstallation();
    }

    //region Private Methods

    private void onGetAllAccounts(List<Account> list) {
        // These private forwarders hold no logic; every listener method is reached only through
        // them from the query callbacks.
        accountParseListener.onGetAllAccounts(list);
    }
    private void onDeleteAccount() {
        accountParseListener.onDeleteAccount();
    }
    private void onAddAccount(){ accountParseListener.onAddAccount(); }
    private void onAddLeadAccount(){ accountParseListener.onAddLeadAccount(); }
    private void onGetActiveAccount(Account account) { accountParseListener.onGetActiveAccount(account); }
    private void onGetLeadAccountByInstallationId(LeadAccount account) { accountParseListener.onGetLeadAccountByInstallationId(account); }
    private void onGetDefaultAccount(Account account) { accountParseListener.onGetDefaultAccount(account); }

    private void onGetAllContent(String carousel, String menu, String cobrandingUrl,
                                 String helpChannelUrl, List<ClickToCall> clickToCallEntries,
                                 List<ChatCenterDepartment> chatCenterDepartmentEntries,
                                 List<TermAndCondition>termAndConditions){
        accountParseListener.onGetAllContent(carousel,menu,cobrandingUrl,helpChannelUrl,
                clickToCallEntries,chatCenterDepartmentEntries,termAndConditions);
    }

    private void onGetAllContentFleet(String carousel, String cobrandingUrl){
        accountParseListener.onGetAllContentFleet(carousel,cobrandingUrl);
    }

    private void onGetAllPromotions(List<Promotion> promotions){
        accountParseListener.onGetAllPromotions(promotions);
    }


    //endregion

    //region Public Methods

    /**
     * Adds a new Lead Account or update it in case it already exists
     *
     * Each installation can have just one Lead Account
     *
     * @see com.lw.plsapidal.model.entities.LeadAccount
     *
     */
    public void addLeadAccount() {
        // Public read and write access lets any client find and update the row later; the ACL is
        // applied only when a row is created, not on update.
        final ParseACL parseACL = new ParseACL();
        parseACL.setPublicReadAccess(true);
        parseACL.setPublicWriteAccess(true);

        // Looks up the single LeadAccount row for this installation; the result decides between
        // insert and update below.
        final ParseQuery<ParseObject> query = ParseQuery.getQuery("LeadAccount");
        query.whereEqualTo("installationId", parseInstallation.getInstallationId());
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                try {
                    // The exception is not examined, so a null object, whether from no match or
                    // from a failed query, leads to a new row.
                    if(object == null) {
                        ParseObject parseObject = new ParseObject("LeadAccount");
                        parseObject.put("installationId", parseInstallation.getInstallationId());
                        parseObject.setACL(parseACL);
                        // save() blocks until the write finishes, so onAddLeadAccount fires only
                        // after the row is stored; if either save throws, the catch prints the
                        // trace and the listener is never called.
                        parseObject.save();
                    } else {
                        // Re-puts the same installationId and saves, so an existing row is kept
                        // rather than duplicated.
                        object.put("installationId", parseInstallation.getInstallationId());
                        object.save();
                    }
                    onAddLeadAccount();
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Adds a new Account or update it in case it already exists
     *
     * @see com.lw.plsapidal.model.entities.Account
     * @param account
     *
     */
    public void addAccount(final Account account){
        // As in addLeadAccount, the public ACL is set only on rows created here; existing rows
        // keep theirs.
        final ParseACL parseACL = new ParseACL();
        parseACL.setPublicReadAccess(true);
        parseACL.setPublicWriteAccess(true);

        final ParseQuery<ParseObject> query = ParseQuery.getQuery("Account");
        // A row matches only when both email and installation agree, so the same email on another
        // device gets its own row.
        query.whereEqualTo("email", account.getEmail());
        query.whereEqualTo("installationId", parseInstallation.getInstallationId());
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                try {
                    // A null object, whatever e holds, is treated as no existing row.
                    if (object == null) {
                        ParseObject parseObject = new ParseObject("Account");
                        parseObject.put("email", account.getEmail());
                        parseObject.put("skin", account.getSkin());
                        parseObject.put("defaultAccount", account.isDefaultAccount());
                        parseObject.put("activated", account.isActivated());
                        parseObject.put("installationId", parseInstallation.getInstallationId());
                        parseObject.setACL(parseACL);
                        parseObject.save();
                    } else {
                        object.put("skin", account.getSkin());
                        // Updating an existing account drops any stored password field while the
                        // matched email stays; new rows never get a password here.
                        object.remove("password");
                        object.put("defaultAccount", account.isDefaultAccount());
                        object.put("activated", account.isActivated());
                        object.put("installationId", parseInstallation.getInstallationId());
                        object.save();
                    }
                    // Reached only when the save succeeded; a ParseException skips the listener.
                    onAddAccount();
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Gets a list of all accounts added to this installation id
     *
     * @see Account
     */
    public void getAllAccounts(){
        // Filled inside the callback. On a query error it stays empty and is still delivered, so
        // callers see a failure as no accounts.
        final List<Account> accounts = new ArrayList<Account>();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Account");
        query.whereEqualTo("installationId", parseInstallation.getInstallationId());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // With no braces, the if governs only the for loop, so onGetAllAccounts runs after
                // both success and failure.
                if (e == null)
                    for(ParseObject object : list){
                        Account account = new Account();
                        account.setEmail(object.getString("email"));
                        account.setSkin(object.getString("skin"));
                        // Copies a password only if a row still has one; addAccount removes it on
                        // update and never writes it on insert.
                        account.setPassword(object.getString("password"));
                        account.setDefaultAccount(object.getBoolean("defaultAccount"));
                        account.setActivated(object.getBoolean("activated"));
                        accounts.add(account);
                    }
                onGetAllAccounts(accounts);
            }
        });
    }

    /**
     * Deletes an Account
     *
     * @see Account
     * @param account
     *
     */
    public void deleteAccount(Account account){
        // The lookup uses the blocking getFirst on the calling thread; only the delete itself runs
        // in the background.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Account");
        query.whereEqualTo("email", account.getEmail());
        query.whereEqualTo("installationId", parseInstallation.getInstallationId());
        try {
            // If no row matches, getFirst throws, the catch prints the trace and onDeleteAccount
            // is never called.
            ParseObject parseObject = query.getFirst();
            parseObject.deleteInBackground(new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    // Called whether or not the delete failed, because the exception is ignored.
                    onDeleteAccount();
                }
            });
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the active Account on this installation
     *
     * @see Account
     */
    public void getActiveAccount(){

        // Created before the query so the listener always gets an Account; if no activated row
        // exists, none of its fields come from the server.
        final Account account = new Account();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Account");
        query.whereEqualTo("installationId", parseInstallation.getInstallationId());
        // Only the first activated row is used. With several activated rows for this installation,
        // the query fixes no order, so which one comes back is not set.
        query.whereEqualTo("activated",true);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if(object != null) {
                    account.setEmail(object.getString("email"));
                    account.setSkin(object.getString("skin"));
                    account.setPassword(object.getString("password"));
                    account.setDefaultAccount(object.getBoolean("defaultAccount"));
                    account.setActivated(object.getBoolean("activated"));
                }
                onGetActiveAccount(account);
            }
        });
    }

    /**
     * Gets the Lead Account of this installation
     *
     */

    public void getLeadAccountByInstallationId(){
        // With no matching row the listener still gets this LeadAccount. createdAt is the only
        // field copied, and it stays unset in that case.
        final LeadAccount leadAccount = new LeadAccount();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("LeadAccount");
        query.whereEqualTo("installationId", parseInstallation.getInstallationId());
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if(object != null) {
                    leadAccount.setCreatedAt(object.getCreatedAt());
                }
                onGetLeadAccountByInstallationId(leadAccount);
            }
        });
    }

    /**
     * Gets the default account on this installation
     */
    public void getDefaultAccount(){
        final Account account = new Account();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Account");
        query.whereEqualTo("installationId", parseInstallation.getInstallationId());
        // Same shape as getActiveAccount but keyed on defaultAccount. The listener always receives
        // an Account, blank when nothing matches.
        query.whereEqualTo("defaultAccount", true);

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if(object != null) {
                    account.setEmail(object.getString("email"));
                    account.setSkin(object.getString("skin"));
                    account.setPassword(object.getString("password"));
                    account.setDefaultAccount(object.getBoolean("defaultAccount"));
                    account.setActivated(object.getBoolean("activated"));
                }
                onGetDefaultAccount(account);
            }
        });
    }

    /**
     * Return all visible promotions
     *
     * Each promotion has a name, an image, dimensions, an action type and a destination url
     *
     * @param distributionChannelId Id of current skin on Parse
     * @param context   Not used
     */
    public void getAllPromotions(int distributionChannelId, final Context context){
        // context is unused. Only visible promotions for the channel are returned, and a query
        // error yields an empty list.
        final List<Promotion> promotions = new ArrayList<Promotion>();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Promotion");
        query.whereEqualTo("distributionChannelId",distributionChannelId);
        query.whereEqualTo("visible", true);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> list, ParseException e) {

                if (e == null)
                    for(final ParseObject object : list){
                        Promotion promotion = new Promotion();
                        promotion.setName(object.getString("name"));
                        // The ParseFile object is stored as is, unlike carousel images, whose URL
                        // is taken at once.
                        promotion.setImage(object.getParseFile("image"));
                        promotion.setWidth(object.getInt("width"));
                        promotion.setHeight(object.getInt("height"));
                        promotion.setActionType(object.getString("actionType"));
                        promotion.setDestinationUrl(object.getString("destinationUrl"));
                        promotions.add(promotion);
                    }

                // Delivered after both success and failure.
                onGetAllPromotions(promotions);
            }
        });
    }

    /**
     *
     *
     * Retrieves all the content existing for a particular skin
     *
     * At the moment, these are the components retrieved
     *
     * <ul>
     *     <li>
     *         Carousel Entries
     *         @see com.lw.plsapidal.model.entities.CarouselImage
     *     </li>
     *     <li>
     *         Menu Entries
     *         @see com.lw.plsapidal.model.entities.MenuEntry
     *     </li>
     *     <li>
     *         Click to call Entries
     *         @see com.lw.plsapidal.model.entities.ClickToCall
     *     </li>
     *     <li>
     *         Chat Center Department Entries
     *         @see com.lw.plsapidal.model.entities.ChatCenterDepartment
     *     </li>
     *     <li>
     *         Terms and Conditions Entries
     *         @see com.lw.plsapidal.model.entities.TermAndCondition
     *     </li>
     *     <li>
     *         Cobranding Banner
     *         @see com.lw.plsapidal.model.entities.CobrandingBanner
     *     </li>
     *     <li>
     *         Help Channel Entries
     *         @see com.lw.plsapidal.model.entities.HelpChannel
     *     </li>
     * </ul>
     *
     * This query dispatches a series of sub queries to Parse that will retrieve each particular entry
     * for a skin, once the sub queries are executed, a notification should be triggered to notify that
     * it all work it is done
     *
     * @param distributionChannelId Id of the current skin on Parse
     * @param context   Not used
     */
    public void getAllContent(int distributionChannelId, final Context context){
        // One-element arrays act as mutable holders the anonymous callbacks can write into, since
        // those callbacks may only capture effectively final locals. The notify runnable reads
        // element 0 of each.
        final String [] carouselJsonUrls = new String[1];
        final String [] jsonMenuEntries = new String[1];
        final String [] cobrandingUrl = new String[1];
        final String [] helpChannelUrl = new String[1];
        // These three lists are filled in place by their callbacks and handed over as lists, while
        // carousel and menu results are handed over as JSON strings.
        final List<ClickToCall> clickToCallEntries = new ArrayList<ClickToCall>();
        final List<ChatCenterDepartment>chatCenterDepartmentEntries = new ArrayList<ChatCenterDepartment>();
        final List<TermAndCondition>termAndConditions = new ArrayList<TermAndCondition>();

        // Dispatch group that lets us notify when all queries were completed
        final DispatchGroup dispatchGroup = new DispatchGroup();
        // Registered before any enter call. Each of the seven queries below calls enter just
        // before it starts and leave at the end of its callback, so each callback must call leave
        // exactly once on every path.
        dispatchGroup.notify(new Runnable() {
            @Override
            public void run() {
                // Holders never written stay null; cobrandingUrl and helpChannelUrl are null when
                // no visible entry exists.
                onGetAllContent(carouselJsonUrls[0],jsonMenuEntries[0],cobrandingUrl[0],helpChannelUrl[0],
                        clickToCallEntries,chatCenterDepartmentEntries,termAndConditions);
            }
        });

        /* Method coded to execute the following sub queries:
            <ul>
             <li>Carousel Images </li>
             <li>Menu Entries </li>
             <li>Click to call Entries </li>
             <li>Chat Center Department Entries </li>
             <li>Terms and Conditions Entries</li>
             <li>Cobranding Banner </li>
             <li>Help Channel Entries </li>
            </ul>
         */

        // Carousel Images

        final List<CarouselImage> carousels = new ArrayList<CarouselImage>();
        ParseQuery<ParseObject> carouselQuery = ParseQuery.getQuery("Carousel");
        carouselQuery.whereEqualTo("distributionChannelId",distributionChannelId);

        // enter precedes findInBackground so the count is raised before the callback can call
        // leave.
        dispatchGroup.enter();
        carouselQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> list, ParseException e) {

                if (e == null)
                    for(final ParseObject object : list){
                        CarouselImage carouselImage = new CarouselImage();
                        // The image URL string is stored rather than the ParseFile, so Gson
                        // serialises plain text.
                        carouselImage.setUrlImage(object.getParseFile("image").getUrl());
                        carouselImage.setType(object.getString("type"));
                        carouselImage.setOrder(object.getInt("order"));
                        carousels.add(carouselImage);
                    }

                // Encode empty array in case there is no carousel images found
                Gson gson = new Gson();
                // An empty list serialises to "[]", so carouselJsonUrls holds a string after this
                // callback even when the query failed.
                String json = gson.toJson(carousels);
                carouselJsonUrls[0] = json;
                dispatchGroup.leave();

            }
        });

        // Menu entries are not filtered by visibility, unlike cobranding and help channels. Hidden
        // entries reach the listener with visible set to false.
        final List<MenuEntry> menuEntries = new ArrayList<MenuEntry>();
        ParseQuery<ParseObject> menuEntryQuery = ParseQuery.getQuery("MenuEntry");
        menuEntryQuery.whereEqualTo("distributionChannelId", distributionChannelId);

        dispatchGroup.enter();
        menuEntryQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> list, ParseException e) {

                if (e == null)
                    for(final ParseObject object : list){
                        MenuEntry menuEntry = new MenuEntry();
                        menuEntry.setIdentifier(object.getString("identifier"));
                        // Hidden entries are kept with visible set to false rather than dropped.
                        menuEntry.setVisible(object.getBoolean("visible"));
                        menuEntries.add(menuEntry);
                    }

                Gson gson = new Gson();
                String json = gson.toJson(menuEntries);
                jsonMenuEntries[0] = json;
                dispatchGroup.leave();

            }
        });

        // Click-to-call rows are not filtered by visibility; every row for the channel is
        // returned.
        ParseQuery<ParseObject> clickToCallQuery = ParseQuery.getQuery("ClickToCall");
        clickToCallQuery.whereEqualTo("distributionChannelId", distributionChannelId);

        dispatchGroup.enter();
        clickToCallQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> list, ParseException e) {

                if (e == null)
                    for(final ParseObject object : list){
                        ClickToCall clickToCall = new ClickToCall();
                        clickToCall.setIdentifier(object.getString("identifier"));
                        clickToCall.setPhoneNumber(object.getString("phoneNumber"));
                        clickToCall.setShowTermsAndConditions(object.getBoolean("showTermsAndConditions"));
                        clickToCall.setTermsConditionsUrl(object.getString("termsConditionsUrl"));
                        clickToCallEntries.add(clickToCall);

                    }
                dispatchGroup.leave();
            }
        });

        ParseQuery<ParseObject> chatCenterDepartmentQuery = ParseQuery.getQuery("ChatCenterDepartment");
        chatCenterDepartmentQuery.whereEqualTo("distributionChannelId", distributionChannelId);
        // Only available departments are fetched, so each entry's available flag is always true.
        chatCenterDepartmentQuery.whereEqualTo("available",true);

        dispatchGroup.enter();
        chatCenterDepartmentQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> list, ParseException e) {

                if (e == null)
                    for(final ParseObject object : list){
                        ChatCenterDepartment chatCenterDepartment = new ChatCenterDepartment();
                        chatCenterDepartment.setName(object.getString("name"));
                        chatCenterDepartment.setAvailable(object.getBoolean("available"));
                        chatCenterDepartmentEntries.add(chatCenterDepartment);

                    }
                dispatchGroup.leave();
            }
        });

        // Entries are name and text pairs; on error the list stays empty and is still delivered.
        ParseQuery<ParseObject> termAndConditionQuery = ParseQuery.getQuery("TermAndCondition");
        termAndConditionQuery.whereEqualTo("distributionChannelId", distributionChannelId);

        dispatchGroup.enter();
        termAndConditionQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> list, ParseException e) {
                if (e == null)
                    for(final ParseObject object : list){
                        TermAndCondition termAndCondition = new TermAndCondition();
                        termAndCondition.setName(object.getString("name"));
                        termAndCondition.setText(object.getString("text"));
                        termAndConditions.add(termAndCondition);
                    }
                dispatchGroup.leave();
            }
        });

        // Stays local: only the first banner's image URL leaves this method.
        final List<CobrandingBanner> cobrandingBanners = new ArrayList<CobrandingBanner>();
        ParseQuery<ParseObject> cobrandingBannerQuery = ParseQuery.getQuery("CobrandingBanner");
        cobrandingBannerQuery.whereEqualTo("distributionChannelId",distributionChannelId);
        cobrandingBannerQuery.whereEqualTo("visible",true);

        dispatchGroup.enter();
        cobrandingBannerQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> list, ParseException e) {

                if (e == null)
                    for(final ParseObject object : list){
                        CobrandingBanner banner = new CobrandingBanner();
                        banner.setName(object.getString("name"));
                        banner.setImage(object.getParseFile("image"));
                        cobrandingBanners.add(banner);
                    }
                // Only the first banner found is used
                if(cobrandingBanners.size()>0){
                    // Example: the query returns banners A then B; cobrandingUrl becomes A's image
                    // URL and B is dropped. With no banners it stays null. No order is set, so
                    // "first" is whatever Parse returns first.
                    CobrandingBanner cobrandingBanner = cobrandingBanners.get(0);
                    ParseFile file = cobrandingBanner.image;
                    cobrandingUrl[0] = file.getUrl();
                }
                dispatchGroup.leave();

            }
        });

        final List<HelpChannel> helpChannels = new ArrayList<HelpChannel>();
        ParseQuery<ParseObject> helpChannelQuery = ParseQuery.getQuery("HelpChannel");
        // Both constraints must hold; their order does not matter.
        helpChannelQuery.whereEqualTo("visible",true);
        helpChannelQuery.whereEqualTo("distributionChannelId", distributionChannelId);

        dispatchGroup.enter();
        helpChannelQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null)
                    for (final ParseObject object : list){
                        HelpChannel helpChannel = new HelpChannel();
                        helpChannel.setSupportUrl(object.getString("supportUrl"));
                        helpChannels.add(helpChannel);
                    }
                // Only the first help channel found is used
                if(helpChannels.size()>0){
                    HelpChannel helpChannel = helpChannels.get(0);
                    // Only the supportUrl of the first visible help channel is kept; it is null if
                    // none exists.
                    helpChannelUrl[0] = helpChannel.supportUrl;
                }
                dispatchGroup.leave();
            }
        });
    }


    // At the moment, this query only gets carousel and cobranding entries
    public void getAllContentFleet(int distributionChannelId){

        // Same holder pattern as getAllContent, limited to the carousel and cobranding results.
        final String [] carouselUrlsEntries = new String[1];
        final String [] cobrandingUrl = new String[1];

        // Dispatch group that lets us notify when all queries were completed
        final DispatchGroup dispatchGroup = new DispatchGroup();
        dispatchGroup.notify(new Runnable() {
            @Override
            public void run() {
                // Runs after both sub queries below have called leave.
                onGetAllContentFleet(carouselUrlsEntries[0],cobrandingUrl[0]);
            }
        });

        // Carousel Images

        final List<CarouselImage> carousels = new ArrayList<CarouselImage>();
        ParseQuery<ParseObject> carouselQuery = ParseQuery.getQuery("Carousel");
        carouselQuery.whereEqualTo("distributionChannelId",distributionChannelId);

        // Entered once for each of the two sub queries
        dispatchGroup.enter();
        // Both enter calls happen before either query starts. One pairs with the carousel
        // callback's leave, the other with the cobranding callback's leave, since that query calls
        // no enter of its own. Adding or removing a sub query means changing this count.
        dispatchGroup.enter();
        carouselQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> list, ParseException e) {

                if (e == null)
                    for(final ParseObject object : list){
                        CarouselImage carouselImage = new CarouselImage();
                        carouselImage.setUrlImage(object.getParseFile("image").getUrl());
                        carouselImage.setType(object.getString("type"));
                        carouselImage.setOrder(object.getInt("order"));
                        carousels.add(carouselImage);
                    }

                // Encode empty array in case there is no carousel images found

                String json = null;

                try {
                    // Jackson, not Gson, serialises the list here. An empty list still gives "[]",
                    // but if writeValueAsString throws, json stays null and that null reaches the
                    // listener.
                    json = new ObjectMapper().writeValueAsString(carousels);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                carouselUrlsEntries[0] = json;

                dispatchGroup.leave();

            }
        });

        // Cobranding Image

        final List<CobrandingBanner> cobrandingBanners = new ArrayList<CobrandingBanner>();
        ParseQuery<ParseObject> cobrandingBannerQuery = ParseQuery.getQuery("CobrandingBanner");
        cobrandingBannerQuery.whereEqualTo("distributionChannelId",distributionChannelId);
        cobrandingBannerQuery.whereEqualTo("visible",true);

        // No enter precedes this call; its leave is balanced by the second enter above.
        cobrandingBannerQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> list, ParseException e) {

                if (e == null)
                    for(final ParseObject object : list){
                        CobrandingBanner banner = new CobrandingBanner();
                        banner.setName(object.getString("name"));
                        banner.setImage(object.getParseFile("image"));
                        cobrandingBanners.add(banner);
                    }
                // Only the first banner found is used
                if(cobrandingBanners.size()>0){
                    CobrandingBanner cobrandingBanner = cobrandingBanners.get(0);
                    ParseFile file = cobrandingBanner.image;
                    cobrandingUrl[0] = file.getUrl();
                }
                // Reached whether or not a banner was found, so the group can complete.
                dispatchGroup.leave();

            }
        });
    }

    //endregion
}
