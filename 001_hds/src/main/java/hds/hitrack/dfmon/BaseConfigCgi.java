/*
 * Handles a submitted configuration form. It first requires permission bit 256 and a matching
 * check id. It then either copies "cfg_" request parameters onto configuration items, or, for the
 * configDta page, applies settings to a selected transport channel, creates preset channels and
 * moves a channel to the front of the list. Every path that alters something sets the shared
 * changed flag. At the end the configuration is saved when changed is set, and the check id is
 * restored otherwise. The form named by pageName, or a substitute, is then served unless a
 * channel's parse result already served its own form. Working values live in instance fields that
 * render and the helper methods read and overwrite in turn.
 */
package hds.hitrack.dfmon;

import java.util.Enumeration;

/** Performs page service for Base Configuration forms. */
final class BaseConfigCgi extends CgiPage
{
    // State:
    private boolean enabled = true;
    /**
     * Set when a request value alters an item or a channel is created or reordered; render saves
     * the configuration when it is true and restores the check id when it is false.
     */
    private boolean changed = false;
    /**
     * Set once a channel parse result has served its own form, so render skips serving pageName at
     * the end.
     */
    private boolean redirected = false;
    private int pageState = 0;

    // Wait time, in ms:
    private static final int maxWaitMillis = 4000;

    // Shared working variables:
    private int chaCount;
    /**
     * Channel position resolved from CHA-SELECT, used to fetch the channel whose settings the
     * request carries.
     */
    private int chaIndex;
    private Transport channel;
    private Enumeration keys;
    private ConfigValue cfgItem;
    private String cfgName;
    /**
     * Reused in turn for a submitted item value, the CHAINDEX text and the chareorder text, so it
     * holds whatever the latest step read.
     */
    private String cfgValue;
    /**
     * Stored value of cfgItem, compared with cfgValue to decide whether an update is needed.
     */
    private String curValue;
    private String order;
    private String reboot;
    private String selec;
    private String submit;
    private String type;

    /** Store the CgiRequest for this page. */
    BaseConfigCgi(CgiRequest request)
    {
        super(request);
    }

    @Override
    protected final String getPageTitle()
    {
        return "Configuration";
    }

    /** Output the HTML page given the request. */
    @Override
    final void render()
    {
        // The check value must match ConfigManager's id before anything is applied; pageName
        // chooses the sub-page to process and, in most cases, the form served afterwards.
        String cgiId = getParam("cfg_CheckValue");
        String pageName = getParam("pageName");

        // Without permission bit 256 nothing is applied, saved or served here.
        if (isAllowed(256) == false)
        {
            return;
        }
        // A non-matching check id serves the configCheck form and returns before any change, save
        // or restore.
        if (ConfigManager.checkId(cgiId) == false)
        {
            session.serveForm("configCheck");
            return;
        }
        // If the pageName is not the BaseCfg - go to the corresponding sub-page
        if (pageName != null && !pageName.equals("baseCfg"))
        {
            if (pageName.equals("configDta"))
            {
                // An unknown CHA-SELECT gives a null channel, which skips applyConfig but not the
                // create and reorder steps.
                selec = getParam("CHA-SELECT");
                cfgValue = getParam("CHAINDEX");
                chaIndex = Transport.getChannelIndex(selec);
                channel = Transport.getChannel(chaIndex);
                if (channel != null)
                {
                    // The channel parses its own parameters from the session. pr.flag replaces
                    // changed. A result without a value means pr.message names a form to serve
                    // instead, and redirected records that.
                    ParseResult pr = channel.applyConfig(session);
                    changed = pr.flag;
                    if (!pr.hasValue)
                    {
                        session.serveForm(pr.message);
                        redirected = true;
                    }
                }

                // CHAINDEX picks the channel shown on the returned form; a missing or non-numeric
                // value falls back to 1, since Integer.parseInt throws NumberFormatException for
                // null too.
                try
                {
                    chaCount = Integer.parseInt(cfgValue);
                } catch (NumberFormatException nfe)
                {
                    chaCount = 1;
                }

                submit = getParam("submit");
                type = getParam("chaNewType");

                // Defaults keep the equalsIgnoreCase and equals calls below off null; neither
                // 'noaction' nor 'unknown' matches any branch.
                if (submit == null)
                {
                    submit = "noaction";
                }
                if (type == null)
                {
                    type = "unknown";
                }
                // A create marks the configuration changed even if the type matches no case and
                // nothing is added. The lowercased type selects an HttpsTransport preset or an
                // FtpReportAgent profile by number: 'FSU03' becomes fsu03 and profile 13. Plain
                // ftp and http add unconfigured channels.
                if (submit.equalsIgnoreCase("create"))
                {
                    changed = true;
                    type = type.toLowerCase();
                    if (type.equals("hu01"))
                    {
                        Transport.addChannel(new HttpsTransport().applyPreset(11));
                    }
                    else if (type.equals("hu02"))
                    {
                        Transport.addChannel(new HttpsTransport().applyPreset(12));
                    }
                    else if (type.equals("he01"))
                    {
                        Transport.addChannel(new HttpsTransport().applyPreset(21));
                    }
                    else if (type.equals("he02"))
                    {
                        Transport.addChannel(new HttpsTransport().applyPreset(22));
                    }
                    else if (type.equals("hu03"))
                    {
                        Transport.addChannel(new HttpsTransport().applyPreset(13));
                    }
                    else if (type.equals("hu04"))
                    {
                        Transport.addChannel(new HttpsTransport().applyPreset(14));
                    }
                    else if (type.equals("fsu03"))
                    {
                        Transport.addChannel(new FtpReportAgent().applyProfile(13));
                    }
                    else if (type.equals("fsu04"))
                    {
                        Transport.addChannel(new FtpReportAgent().applyProfile(14));
                    }
                    else if (type.equals("fnu03"))
                    {
                        Transport.addChannel(new FtpReportAgent().applyProfile(23));
                    }
                    else if (type.equals("fnu04"))
                    {
                        Transport.addChannel(new FtpReportAgent().applyProfile(24));
                    }
                    else if (type.equals("fsu01"))
                    {
                        Transport.addChannel(new FtpReportAgent().applyProfile(11));
                    }
                    else if (type.equals("fsu02"))
                    {
                        Transport.addChannel(new FtpReportAgent().applyProfile(12));
                    }
                    else if (type.equals("fnu01"))
                    {
                        Transport.addChannel(new FtpReportAgent().applyProfile(21));
                    }
                    else if (type.equals("fnu02"))
                    {
                        Transport.addChannel(new FtpReportAgent().applyProfile(22));
                    }
                    else if (type.equals("fse01"))
                    {
                        Transport.addChannel(new FtpReportAgent().applyProfile(31));
                    }
                    else if (type.equals("fse02"))
                    {
                        Transport.addChannel(new FtpReportAgent().applyProfile(32));
                    }
                    else if (type.equals("fne01"))
                    {
                        Transport.addChannel(new FtpReportAgent().applyProfile(41));
                    }
                    else if (type.equals("fne02"))
                    {
                        Transport.addChannel(new FtpReportAgent().applyProfile(42));
                    }
                    else if (type.equals("ftp"))
                    {
                        Transport.addChannel(new FtpReportAgent());
                    }
                    else if (type.equals("http"))
                    {
                        Transport.addChannel(new HttpsTransport());
                    }
                    // After a create the index to display becomes the list size, e.g. 4 when four
                    // channels now exist, and the lookup at the end uses that number.
                    chaCount = Transport.channels.size();
                }
                cfgValue = getParam("chareorder");
                // The reorder index must be numeric; unlike CHAINDEX, a parse failure here is not
                // caught and propagates out of render.
                if (cfgValue != null)
                {
                    Logger.log(4102, "Performing Re-Order for index " + cfgValue);
                    channel = Transport.getChannel(Integer.parseInt(cfgValue));
                    if (channel != null)
                    {
                        // Removing and reinserting at position 0 moves the channel to the front:
                        // with [A, B, C] and C chosen, the list becomes [C, A, B].
                        Transport.channels.removeElement(channel);
                        Transport.channels.insertElementAt(channel, 0);
                        changed = true;
                    }
                }
                // Form argument 1 becomes the index, a space and the HTML-escaped channel name; it
                // is left unset when no channel exists at chaCount.
                channel = Transport.getChannel(chaCount);
                if (channel != null)
                {
                    session.setArgument(1, chaCount + " " + ByteUtils.escapeHtml(channel.getName()));
                }
            }
            else if (pageName.equals("localTcp"))
            {
                applyConfigItems();
            }
            else if (pageName.equals("snmpAgent"))
            {
                // The SNMP agent form, like the file relay form below, returns to the configDta
                // page after its items are applied.
                applyConfigItems();
                pageName = "configDta";
            }
            else if (pageName.equals("fileRelay"))
            {
                applyConfigItems();
                pageName = "configDta";
            }
            else
            {
                // An unrecognised page applies nothing, so changed stays false, the check id is
                // restored and formError is served.
                Logger.log(4604, "BAD PAGENAME! = " + pageName);
                pageName = "formError";
            }
        }
        else
        {
            // Reached when pageName is null or baseCfg.
            applyConfigItems();
        }
        // Save the config if changed, otherwise restore the check id
        if (changed == true)
        {
            ConfigManager.saveConfig();
        }
        else
        {
            ConfigManager.restoreCheckId();
        }
        // Skipped after a channel parse served its message form, so a request never gets both that
        // form and pageName.
        if (!redirected)
        {
            session.serveForm(pageName);
        }
    }

    /**
     * Apply the "cfg_" parameters of the current request as ConfigValue items.
     * 
     * @return always true
     */
    private boolean applyConfigItems()
    {
        // Matching names keep their 'cfg_' prefix; substring(4) strips it for the item lookup,
        // while the full name is still used to read the value.
        String[] names = session.findParameterNames("cfg_");
        for (int i = 0; i < names.length; i++)
        {
            cfgName = names[i].substring(4);
            // A name is skipped when its lowercase form occurs anywhere in this text: CheckValue
            // becomes 'checkvalue', which is found.
            if ("cfg_checkvalue cfg_mailuser_smtpcheck".indexOf(cfgName.toLowerCase()) >= 0)
            {
                continue; // skip the check value and SMTP check items
            }
            cfgValue = getParam(names[i]);
            try
            {
                // An unknown item name throws ConfigException; it is logged only under flag 1 and
                // then ignored without marking a change.
                cfgItem = ConfigManager.getItem(cfgName);
            }
            catch (ConfigException ex)
            {
                if (ConfigManager.hasFlags(1))
                {
                    Logger.log(4403, "No Configuration Item: " + cfgName);
                }
                continue;
            }
            curValue = cfgItem.getValue();
            if (ConfigManager.hasFlags(4))
            {
                Logger.log(4401, "Checking Config Item " + cfgName + ": '" + cfgValue + "' (" + curValue + ")");
            }
            // An update needs a real difference, and a blank input for an item still at its
            // default is ignored. With current 'x', default 'x' and input '', nothing happens.
            // With current 'y', the same input leads to reset. Input '  ' has length 2, so it
            // passes this test and also resets.
            if ((curValue.equals(cfgValue) == false) && ((cfgValue.length() > 0) || (curValue.equals(cfgItem.getDefaultValue()) == false)))
            {
                // Whitespace-only input resets the item to its default; any other text is passed
                // to setValue.
                if (cfgValue.trim().equals(""))
                {
                    cfgItem.reset();
                }
                else
                {
                    cfgItem.setValue(cfgValue);
                }
                changed = true;
            }
        }
        return true;
    }

    /**
     * Runs the same sequence as render's configDta branch. It reads and writes the same shared
     * fields: channel, chaIndex, chaCount, cfgValue, submit, type, changed and redirected.
     */
    private void loadChannelPage()
    {
        selec = getParam("CHA-SELECT");
        cfgValue = getParam("CHAINDEX");
        chaIndex = Transport.getChannelIndex(selec);
        channel = Transport.getChannel(chaIndex);
        if (channel != null)
        {
            // As in render, pr.flag overwrites changed rather than adding to it, and a value-less
            // result serves pr.message and sets redirected.
            ParseResult pr = channel.applyConfig(session);
            changed = pr.flag;
            if (!pr.hasValue)
            {
                session.serveForm(pr.message);
                redirected = true;
            }
        }

        try
        {
            // Falls back to 1 for an absent or non-numeric CHAINDEX.
            chaCount = Integer.parseInt(cfgValue);
        } catch (NumberFormatException nfe)
        {
            chaCount = 1;
        }

        submit = getParam("submit");
        type = getParam("chaNewType");

        if (submit == null)
        {
            submit = "noaction";
        }
        if (type == null)
        {
            type = "unknown";
        }
        // Uses the same type-to-preset and type-to-profile numbers as render; an unmatched type
        // still sets changed but adds no channel, and chaCount then follows the list size.
        if (submit.equalsIgnoreCase("create"))
        {
            changed = true;
            type = type.toLowerCase();
            if (type.equals("hu01"))
            {
                Transport.addChannel(new HttpsTransport().applyPreset(11));
            }
            else if (type.equals("hu02"))
            {
                Transport.addChannel(new HttpsTransport().applyPreset(12));
            }
            else if (type.equals("he01"))
            {
                Transport.addChannel(new HttpsTransport().applyPreset(21));
            }
            else if (type.equals("he02"))
            {
                Transport.addChannel(new HttpsTransport().applyPreset(22));
            }
            else if (type.equals("hu03"))
            {
                Transport.addChannel(new HttpsTransport().applyPreset(13));
            }
            else if (type.equals("hu04"))
            {
                Transport.addChannel(new HttpsTransport().applyPreset(14));
            }
            else if (type.equals("fsu03"))
            {
                Transport.addChannel(new FtpReportAgent().applyProfile(13));
            }
            else if (type.equals("fsu04"))
            {
                Transport.addChannel(new FtpReportAgent().applyProfile(14));
            }
            else if (type.equals("fnu03"))
            {
                Transport.addChannel(new FtpReportAgent().applyProfile(23));
            }
            else if (type.equals("fnu04"))
            {
                Transport.addChannel(new FtpReportAgent().applyProfile(24));
            }
            else if (type.equals("fsu01"))
            {
                Transport.addChannel(new FtpReportAgent().applyProfile(11));
            }
            else if (type.equals("fsu02"))
            {
                Transport.addChannel(new FtpReportAgent().applyProfile(12));
            }
            else if (type.equals("fnu01"))
            {
                Transport.addChannel(new FtpReportAgent().applyProfile(21));
            }
            else if (type.equals("fnu02"))
            {
                Transport.addChannel(new FtpReportAgent().applyProfile(22));
            }
            else if (type.equals("fse01"))
            {
                Transport.addChannel(new FtpReportAgent().applyProfile(31));
            }
            else if (type.equals("fse02"))
            {
                Transport.addChannel(new FtpReportAgent().applyProfile(32));
            }
            else if (type.equals("fne01"))
            {
                Transport.addChannel(new FtpReportAgent().applyProfile(41));
            }
            else if (type.equals("fne02"))
            {
                Transport.addChannel(new FtpReportAgent().applyProfile(42));
            }
            else if (type.equals("ftp"))
            {
                Transport.addChannel(new FtpReportAgent());
            }
            else if (type.equals("http"))
            {
                Transport.addChannel(new HttpsTransport());
            }
            chaCount = Transport.channels.size();
        }
        cfgValue = getParam("chareorder");
        if (cfgValue != null)
        {
            Logger.log(4102, "Performing Re-Order for index " + cfgValue);
            // A non-numeric chareorder throws NumberFormatException out of this method.
            channel = Transport.getChannel(Integer.parseInt(cfgValue));
            if (channel != null)
            {
                // Moves the chosen channel to the front of Transport.channels.
                Transport.channels.removeElement(channel);
                Transport.channels.insertElementAt(channel, 0);
                changed = true;
            }
        }
        channel = Transport.getChannel(chaCount);
        if (channel != null)
        {
            // Sets form argument 1 to the index and escaped name when a channel exists at
            // chaCount.
            session.setArgument(1, chaCount + " " + ByteUtils.escapeHtml(channel.getName()));
        }
    }
}
