/*
 * Callback contract through which AccountParseManager returns the results of its background
 * queries. Each method matches one manager operation and is called once that operation's work
 * ends. The void methods only signal completion.
 */
package com.lw.plsapidal.model.parseQueries;

import com.lw.plsapidal.model.entities.Account;
import com.lw.plsapidal.model.entities.ChatCenterDepartment;
import com.lw.plsapidal.model.entities.ClickToCall;
import com.lw.plsapidal.model.entities.LeadAccount;
import com.lw.plsapidal.model.entities.Promotion;
import com.lw.plsapidal.model.entities.TermAndCondition;

import java.util.List;

/**
 * Listener to return results of Account queries
 */

public interface AccountParseListener {
    void onGetAllAccounts(List<Account> accounts);
    void onGetAccountByEmail(Account account);
    void onGetActiveAccount(Account account);
    void onDeleteAccount();
    void onAddAccount();
    void onGetLeadAccountByInstallationId(LeadAccount leadAccount);
    void onAddLeadAccount();
    void onGetDefaultAccount(Account account);
    /**
     * The first two strings carry JSON arrays of carousel and menu entries. The cobranding and
     * help URLs are plain strings, null when nothing matched.
     */
    void onGetAllContent(String carouselJsonUrls, String jsonMenuEntries, String cobrandingUrl,
                         String helpChannelUrl, List<ClickToCall> clickToCallEntries,
                         List<ChatCenterDepartment>chatCenterDepartmentEntries,
                         List<TermAndCondition>termAndConditions);
    void onGetAllContentFleet(String carouselUrls, String cobrandingUrl);
    void onGetAllPromotions(List<Promotion> promotions);

}
