/*
 * Applies submitted SMTP mail settings. render requires checkFlags(256) and fetches the Email
 * entry from SecurityRegistry. When a pageName parameter is present, it copies each submitted
 * cfg_Mail field into that entry, marking the page dirty on any change. The registry is saved only
 * if something changed, and the request is then routed to the named page or to baseCfg.
 */
package hds.hitrack.dfmon;

import java.util.Enumeration;

final class MailConfigPage extends CgiPage {
    private static final int sizeLimit = 4000;
    private boolean enabled = true;
    private boolean dirty = false;
    private boolean saveRequested = false;
    private int port;
    private int retryCount;
    private String smtpUser;
    private String smtpPass;
    private String destination;
    private String sslMode;
    private String authMode;
    private String localIface;
    private String helloText;
    private EmailSecurity mailSettings;
    private Enumeration keys;
    private ConfigValue configSource;
    private int errorCount = 0;

    MailConfigPage(CgiRequest request) {
        super(request);
    }

    /**
     * Runs the same field sequence as render, starting from a clean dirty flag, and always returns
     * true. mailSettings must already be set.
     */
    private boolean loadSmtpSettings() {
        this.dirty = false;
        this.syncSetting("cfg_MailUser_smtpUser", 1);
        // A blank password field keeps the stored password. A non-blank one is always stored and
        // marks dirty, because it is not compared with the current value; its log line masks the
        // value.
        if (!this.request.getParameter("cfg_MailUser_smtpPass").trim().equals("")) {
            if (ConfigManager.hasFlags(4)) {
                Logger.log(4401, "Checking Config Item cfg_MailUser_smtpPass: '********' (********)");
            }
            this.mailSettings.setField(2, this.request.getParameter("cfg_MailUser_smtpPass").trim());
            this.dirty = true;
        }
        this.syncSetting("cfg_MailUser_Destination", 3);
        this.syncSetting("cfg_MailUser_SSLmode", 4);
        this.syncSetting("cfg_MailUser_authMode", 5);
        this.syncSetting("cfg_MailUser_LocalIface", 6);
        this.syncSetting("cfg_MailUser_UserList", 7);
        this.syncSetting("cfg_MailUser_Source", 8);
        this.syncSetting("cfg_MailSubject", 9);
        this.syncSetting("cfg_MailUser_Hello", 10);
        return true;
    }

    /**
     * Compares the trimmed request value with the stored text of field idx, and only on a
     * difference stores it and sets dirty. With config flag 4, the log shows the old and the new
     * value.
     */
    private void syncSetting(String param, int idx) {
        if (!this.request.getParameter(param).trim().equals(this.mailSettings.getFieldText(idx))) {
            if (ConfigManager.hasFlags(4)) {
                Logger.log(4401, "Checking Config Item " + param + ": '" + this.mailSettings.getFieldText(idx) + "' (" + this.request.getParameter(param).trim() + ")");
            }
            this.mailSettings.setField(idx, this.request.getParameter(param).trim());
            this.dirty = true;
        }
    }

    @Override
    protected final String getTitle() {
        return "Configuration";
    }

    @Override
    final void render() {
        this.param("cfg_CheckValue");
        String pageName = this.param("pageName");
        if (!checkFlags(256)) {
            return;
        }
        // The Email entry is expected to be an EmailSecurity; the cast depends on that.
        this.mailSettings = (EmailSecurity) SecurityRegistry.get("Email");
        if (pageName != null) {
            this.dirty = false;
            this.syncSetting("cfg_MailUser_smtpUser", 1);
            // The password handling matches loadSmtpSettings: a blank field is skipped, and a
            // non-blank one is written without comparison.
            if (!this.request.getParameter("cfg_MailUser_smtpPass").trim().equals("")) {
                if (ConfigManager.hasFlags(4)) {
                    Logger.log(4401, "Checking Config Item cfg_MailUser_smtpPass: '********' (********)");
                }
                this.mailSettings.setField(2, this.request.getParameter("cfg_MailUser_smtpPass").trim());
                this.dirty = true;
            }
            this.syncSetting("cfg_MailUser_Destination", 3);
            this.syncSetting("cfg_MailUser_SSLmode", 4);
            this.syncSetting("cfg_MailUser_authMode", 5);
            this.syncSetting("cfg_MailUser_LocalIface", 6);
            this.syncSetting("cfg_MailUser_UserList", 7);
            this.syncSetting("cfg_MailUser_Source", 8);
            this.syncSetting("cfg_MailSubject", 9);
            this.syncSetting("cfg_MailUser_Hello", 10);
        }
        // Saving only when dirty means a resubmitted, unchanged form writes nothing.
        if (this.dirty) {
            SecurityRegistry.save();
        }
        // The mail settings are shown on the base configuration form.
        this.request.setPageName(pageName == null ? "baseCfg" : pageName);
    }
}
