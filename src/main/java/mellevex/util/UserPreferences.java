/*
 * Keeps one user's preferences as key/value properties in a per-user preferences.cfg file under
 * the USERS_DATA directory, using a fixed registry of known keys. Each key has a default value, an
 * HTML form parameter name and an optional value to store when the form leaves that parameter out.
 * An instance starts with every default; load() then reads the file, or migrates older per-user
 * and shared files when the file is absent. setPreference records whether anything changed, and
 * save() writes only in that case. processForm copies request parameters into the properties, and
 * the static Select lists and gui* helpers print the preferences page's table rows to the session
 * writer.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DotcomToolbox;
import mellevex.jsputil.TabToolbox;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

public class UserPreferences {
    /**
     * Sorted by key, so the constructor and processForm visit keys alphabetically. Static blocks
     * run in source order, so this registry is filled before the Select blocks below call
     * getFormName. An entry missing there would throw IllegalArgumentException during class
     * initialization.
     */
    public static TreeMap<String,SettingInfo>   KNOWN_SETTINGS = new TreeMap<String,SettingInfo>();

                 //
                 //   Key             Default Value      Form Value                      Form Null Value
                 //   --------------------------         --------------                  ---------------
    static {

        // Arguments are the default, the request parameter name, and the value stored when that
        // parameter is absent. A null last argument leaves the current value untouched. The
        // "false" entries make a boolean field missing from the request read as false.
        KNOWN_SETTINGS.put( "language",                 new SettingInfo( "system",          "cUPLanguage",                null  ) );
        // The default is the English text of the tabWorkList message, looked up once when the
        // class initializes.
        KNOWN_SETTINGS.put( "default_page",             new SettingInfo( LocalizedMessage.getEnglishMessage("tabWorkList"), "cUPDefaultPage", null  ) );
        KNOWN_SETTINGS.put( "qv_thumbnail_size",        new SettingInfo( "128x128",         "cUPQVSize",                  null  ) );
        KNOWN_SETTINGS.put( "burn_media_type",          new SettingInfo( "CD",              "cUPMediaType",               null  ) );
        KNOWN_SETTINGS.put( "burn_compression",         new SettingInfo( "Uncompressed",    "cUPCompression",             null  ) );
        KNOWN_SETTINGS.put( "burn_add_viewer",          new SettingInfo( "true",            "cUPAddViewer",               "false" ) );
        KNOWN_SETTINGS.put( "burn_omit_sr",             new SettingInfo( "false",           "cUPOmitSr",                  "false" ) );
        KNOWN_SETTINGS.put( "webviewer_doubleclick_speed",new SettingInfo( "500",           "cUPDoubleClick",             null  ) );
        KNOWN_SETTINGS.put( "webviewer_dynamic_help",   new SettingInfo( "true",            "cUPDynamicHelp",             "false" ) );
        KNOWN_SETTINGS.put( "webviewer_reportarea_size",new SettingInfo( "30",              "cUPReportArea",              null  ) );
        KNOWN_SETTINGS.put( "webviewer_show_scanned",   new SettingInfo( "true",            "cUPShowScanned",             "false" ) );
        KNOWN_SETTINGS.put( "webviewer_CBackground",    new SettingInfo( "#000000",         "cUPCBackground",             null  ) );
        KNOWN_SETTINGS.put( "webviewer_CMenu",          new SettingInfo( "#4C4C4C",         "cUPCMenudata",               null  ) );
        KNOWN_SETTINGS.put( "webviewer_CText",          new SettingInfo( "#FFFFFF",         "cUPCText",                   null  ) );

        KNOWN_SETTINGS.put( "webviewer_CAnnotationDefault",new SettingInfo( "#00FFD8",         "cUPCAnnotationDefault",  null  ) );
        KNOWN_SETTINGS.put( "webviewer_CAnnotationDefaultSelected",new SettingInfo( "#FFFFFF", "cUPCAnnotationDefaultSelected",  null  ) );
        KNOWN_SETTINGS.put( "webviewer_CImageOverlay",  new SettingInfo( "#00FFD8",         "cUPCImageOverlay",  null  ) );
        KNOWN_SETTINGS.put( "webviewer_CLayoutGridBackground",new SettingInfo( "#B2B2B2",         "cUPCLayoutGridBackground",  null  ) );
        KNOWN_SETTINGS.put( "webviewer_CLayoutGridMovement",  new SettingInfo( "#4C4C4C",         "cUPCLayoutGridMovement",  null  ) );


        KNOWN_SETTINGS.put( "webviewer_ShowAnnotations", new SettingInfo("false","cUPShowAnnotations","false") ) ;
        KNOWN_SETTINGS.put( "webviewer_DefaultLinking",  new SettingInfo("true","cUPDefaultLinking","false") ) ;

        KNOWN_SETTINGS.put( "webviewer_help_state",new SettingInfo("2","cUPHelpState",null) ) ;
        KNOWN_SETTINGS.put( "webviewer_LongClickSpeed",new SettingInfo("500","cUPLongClickSpeed",null) ) ;

        String concerto_conf = IMEnv.ENV_CONF;
        // Built from IMEnv.ENV_CONF while the class initializes, so it reflects that value at that
        // moment.
        String reportPanel   = concerto_conf+"/reportPanel.cfg";
        // These three entries are OverrideSettingInfo, which makes them the only keys for which
        // getDefaultConfigFileName returns a file instead of null.
        KNOWN_SETTINGS.put( "doClearMarkers",           new OverrideSettingInfo( "true",            reportPanel,  "doClearMarkers",      "cRPClearDelims", "false" ) );
        KNOWN_SETTINGS.put( "fieldMarkerBegin",         new OverrideSettingInfo( "[[",              reportPanel,  "fieldMarkerBegin",    "cRPMarkerBegin", null ) );
        KNOWN_SETTINGS.put( "fieldMarkerEnd",           new OverrideSettingInfo( "]]",              reportPanel,  "fieldMarkerEnd",      "cRPMarkerEnd", null ) );


    }

    /**
     * Filled by the static blocks below, each of which names its form field through getFormName on
     * a registry key.
     */
    public static Select  SELECT_DEFAULT_PAGE = null;
    public static Select  SELECT_LANGUAGE    = null;
    public static Select  SELECT_QV_THUMBNAIL;
    public static Select  SELECT_MEDIA_TYPE;
    public static Select  SELECT_MEDIA_COMPRESSION;

           //
           // Initialize well-known select lists
           //
           static {
             // Start-page keys are sorted so the options keep a stable order. A key with no entry
             // in STARTPAGESRESOURCEMAP is logged and left out rather than failing the class load.
             String[] keys = TabToolbox.STARTPAGESMAP.keySet().toArray(new String[0]);
             Arrays.sort( keys );
             List<Option> opts = new Vector<Option>();

             for( int i=0; i<keys.length; ++i ) {
               String value = TabToolbox.STARTPAGESRESOURCEMAP.get( keys[i] );
               if (value == null ) {
                   Helper.ERRORLOG("resource is null for:"+keys[i]);
               }
               else {
                   opts.add( new Option( keys[i],value ) );
               }
             }
             SELECT_DEFAULT_PAGE = new Select( getFormName( "default_page" ), opts.toArray( new Option[0] ) );
           }

           static {
             // Language options come from LocalizedMessage with its flag set to true, in whatever
             // order that call returns.
             List<Option> opts = LocalizedMessage.parseAvailableLanguages( true );
             SELECT_LANGUAGE = new Select( getFormName("language"),
                                           opts.toArray( new Option[0] ) );
           }

           static {
           // The fixed sizes include 128x128, which is the qv_thumbnail_size default, so a fresh
           // user's value matches an option.
           SELECT_QV_THUMBNAIL = new Select( getFormName("qv_thumbnail_size"),
                                             new Option[] {
                                             new Option( "64x64",   "64x64", true  ),
                                             new Option( "128x128", "128x128", true  ),
                                             new Option( "256x256", "256x256", true  ) } );

           // The first option value, CD, equals the burn_media_type default. It is also what the
           // dcmmkdir migration falls back to when MEDIA_TYPE is missing.
           SELECT_MEDIA_TYPE = new Select( getFormName("burn_media_type"),
                                           new Option[] {
                                             new Option( "CD",       "BURN_MEDIA_TYPE_CD", "up_mt_cd"             ),
                                             new Option( "CF",       "BURN_MEDIA_TYPE_CF", "up_mt_cf"             ),
                                             new Option( "DVD",      "BURN_MEDIA_TYPE_DVD", "up_mt_dvd"           ),
                                             new Option( "DVD-RAM",  "BURN_MEDIA_TYPE_DVDRAM", "up_mt_ram"        ),
                                             new Option( "MMC",      "BURN_MEDIA_TYPE_MMC", "up_mt_mmc"           ),
                                             new Option( "SD",       "BURN_MEDIA_TYPE_SD", "up_mt_sd"             ),
                                             new Option( "USB",      "BURN_MEDIA_TYPE_USB", "up_mt_usb"           ) },
                                             "up_media_type", "onMediaTypeSelected( true )" );


           // AsIs is the only option given an inline style and a false flag. Uncompressed and AsIs
           // are the two values the legacy compression migration can produce.
           SELECT_MEDIA_COMPRESSION = new Select( getFormName("burn_compression"),
                                                  new Option[] {
                                                     new Option( "AsIs",        "BURN_COMPRESSION_ASIS", "up_mc_asis", "color: GoldenRod;", false),
                                                     new Option( "JPEG",        "BURN_COMPRESSION_JPEG", "up_mc_jpeg" ),
                                                     new Option( "JP2K",        "BURN_COMPRESSION_JP2K", "up_mc_jp2k" ),
                                                     new Option( "Uncompressed","BURN_COMPRESSION_UNCOMPRESSED", "up_mc_uncomp" ) },
                                                  "up_media_compression",
                                                  "onMediaCompressionSelected()" );
           }



    //
    // User Interface Helper Functions
    //

    public static void guiPrintJSInclude( IMSession session ) throws IOException  {
        // Writes the include for the preferences script to the session's output.
        JSHelper.printJsInclude( session.out, "/pref/js/preferences.js" );
    }

    /**
     * Always prints exactly one right-aligned cell, so header and footer rows keep the same shape.
     * With a null formId the cell holds only a non-breaking space. Otherwise formId is pasted into
     * the script self.document.<formId>.submit(), so it must be a valid form name.
     */
    static void guiPrintSaveTD( IMSession session, String formId ) throws IOException {
        PrintWriter out = session.out;
        out.print( "<td align=\"right\" style=\"padding-right: 20;\">" );
        if( formId == null ) {
            out.print( "&nbsp;" );
        }
        else {
            out.print( JSHelper.getJsButtonLink(
                        session,
                        "self.document." + formId + ".submit();",
                        "saveButton", 0, 0,
                        LocalizedMessage.getSimpleMessage("ALT_TEXT_SAVE") ) );  // Save Preferences
        }
        out.println( "</td>" );
    }

    /**
     * The title is HTML-encoded, and the optional notification prints into its own cell before the
     * save cell. Passing a null notification simply omits that cell.
     */
    static public void  guiPrintPageHeaderRow( IMSession session,
                                               String pageTitle, String formId,
                                               SaveNotification notification ) throws IOException {

        PrintWriter out = session.out;

        out.println( "<tr>" );
        out.println( " <td class=\"BgShadow\" colspan=2><br>" );
        out.println( "  <TABLE border=0 width=\"100%\" cellspacing=0 cellpadding=0><tr>" );
        out.print( "<td><font size=4>&nbsp;&nbsp;" );
        out.print( Helper.htmlEncode( pageTitle ) );
        out.println( "</font></td>" );
        if (notification != null) {
            out.print("<td>");
            notification.print(out);
            out.print("</td>");
        }
        guiPrintSaveTD( session, formId );
        out.println( "  </tr></table>" );
        out.println( " <br></td>" );
        out.println( "</tr>" );
    }

    /**
     * Same nested layout as the header row, but with only the save cell, which stays blank when
     * formId is null.
     */
    static public void guiPrintPageFooterRow( IMSession session, String formId ) throws IOException {
        PrintWriter out = session.out;

        out.println( "<tr>" );
        out.println( " <td class=\"BgShadow\" colspan=2><br>" );
        out.println( "  <TABLE border=0 width=\"100%\" cellspacing=0 cellpadding=0><tr>" );
        guiPrintSaveTD( session, formId );
        out.println( "  </tr></table>" );
        out.println( " <br></td>" );
        out.println( "</tr>" );
    }

    /**
     * Prints the title as given, bold and followed by a colon, across both columns.
     */
    static public void guiPrintSectionHeaderRow( IMSession session, String sectionTitle ) throws IOException {
        PrintWriter out = session.out;

        out.println("<tr>");
        out.print("  <td colspan=2 style=\"padding-left: 5;\"><b>");
        out.print( sectionTitle );
        out.print(":</b></td>");
        out.println("</tr>");
    }

    /**
     * Wraps the single element in a one-element array so both overloads share one layout.
     */
    public static void guiPrintSettingRow( IMSession session, String prompt, Elem elem, String color) throws IOException {
        guiPrintSettingRow(session, prompt, new Elem[] { elem }, color);
    }

    /**
     * The prompt cell takes 35% of the width. Each element then prints in array order into the
     * second cell with the same color argument.
     */
    public static void guiPrintSettingRow( IMSession session, String prompt, Elem[] elem, String color ) throws IOException {
        PrintWriter out = session.out;

        out.println( "<tr>" );
        out.print( " <td class=\"BgMedDark\" style=\"white-space: nowrap; padding-left: 15;\" width=\"35%\">" );
        out.print( prompt );
        out.println( " </td>" );
        out.println( " <td align=\"left\" class=\"BgContrast\" style=\"white-space: nowrap; padding-left: 15;\">" );
        for( int i=0; i<elem.length; ++i ) {
           elem[i].print( out, color );
        }
        out.println( "</td>" );
        out.println( "</tr>" );
    }


    //
    // Static Functions
    //

    static public String getDefaultValue( String key ) {
        // An unknown key throws IllegalArgumentException instead of returning null, and
        // getFormName below does the same.
        SettingInfo  info = KNOWN_SETTINGS.get( key );
        if (info == null)
          throw new IllegalArgumentException( "Unrecognized preference: "+ key );

        return info.getDefaultValue();
    }

    static public String getFormName( String key ) {
        SettingInfo  info = KNOWN_SETTINGS.get( key );
        if (info == null)
          throw new IllegalArgumentException( "Unrecognized preference: "+ key );

        // This is the request parameter name that processFormElement reads and that the Select
        // lists use for their field names.
        return info.m_formName;
    }

    static public String getDefaultConfigFileName( String key ) {
       SettingInfo info = KNOWN_SETTINGS.get( key );
       if (info == null)
         throw new IllegalArgumentException( "Unrecognized preference: "+ key );

       // Only entries created as OverrideSettingInfo carry a file; every other known key yields
       // null.
       if (info instanceof OverrideSettingInfo ) {
           return ((OverrideSettingInfo)info).m_systemConfigFile;
       }
       else {
           return null;
       }
    }

    /**
     * Builds a new instance and reads the file on every call. If the file is absent, load() runs
     * the legacy migration, which may write it. A key missing from the file still returns its
     * seeded default.
     */
    static public String getPrefValue( String user, String key ) {
        UserPreferences pref = new UserPreferences( user );
        pref.load();
        return pref.getPreference( key );
    }

    /**
     * The file is rewritten only when the new value differs from the loaded one, because save()
     * checks the change flag.
     */
    static public void setPrefValue( String user, String key, String value ) {
        UserPreferences pref = new UserPreferences( user );
        pref.load();
        pref.setPreference( key, value );
        pref.save();
    }

    // Set when the language preference changes.
    private boolean  m_refreshNeeded = false;

    /**
     * The constructor sets this false and setPreference only ever ORs into it, so it stays true
     * for the life of this instance.
     */
    public boolean isRefreshNeeded() {
        return m_refreshNeeded;
    }




    //
    // Non static stuff
    //

    String        m_user;
    /**
     * For example, user u1 maps to USERS_DATA/u1/preferences.cfg. The user string goes into the
     * path unchanged.
     */
    String        m_preferencesFileName;
    /**
     * Holds every known key's default first; load() then reads the file into this same object.
     */
    IMProperties  m_properties;
    /**
     * Dirty flag that save() checks; setPreference sets it and a successful save() clears it.
     */
    boolean       m_isChanged;

    public UserPreferences( String user ) {
        m_user                  = user;
        m_preferencesFileName   = IMEnvBase.getEnv("USERS_DATA") + "/"+m_user+"/preferences.cfg";
        m_properties            = new IMProperties();
        //
        // Load default values into properties.
        //
        for( String key : KNOWN_SETTINGS.keySet() ) {
            // Seeding every known key means getPreference never throws for a registered key, even
            // before load() runs.
            String  defValue = KNOWN_SETTINGS.get( key ).getDefaultValue();
            m_properties.setProperty( key, defValue );
        }
        // Starts clean, so seeding the defaults alone never causes a write.
        m_isChanged = false;
        m_refreshNeeded = false;
        // Collects trace text from setPreference, processFormElement and save for getDebug(). It
        // is never cleared, so it grows for as long as the instance lives.
        m_debug = new StringBuilder();
    }
    StringBuilder m_debug;

    public String getDebug() {
        return m_debug.toString();
    }

    /**
     * Check if we need to convert from legacy formatted preferences
     */
    void checkAndConvertLegacy() {

        // Without a user directory nothing is migrated or saved, so the next load() tries the
        // migration again.
        if (!(new File(IMEnvBase.getEnv("USERS_DATA") +"/"+m_user).exists())) {
            Helper.DEBUG( "UserPreferences", "User directory does not exist for " + m_user );
            return;
        }

        // Each migration step has its own try that swallows any Throwable. A failure in one step
        // skips only that step, and no failure reaches the caller.
        try {
            //
            // Attempt to migrate quickview.rec settings
            //
            String filename = IMEnvBase.getEnv("USERS_DATA")+"/"+m_user+"/quickview.rec";
            File f = new File( filename );
            if( f.exists() ) {
                IMProperties diskprop = new IMProperties();
                // The quickview cSet value becomes qv_thumbnail_size. The old file is deleted
                // whether or not cSet was present, then passed to proliferateFile.
                diskprop.recRead( f.getAbsolutePath() );
                String cSet = diskprop.getProperty("cSet");
                if (cSet != null) {
                    this.setPreference("qv_thumbnail_size",cSet);
                }
                f.delete();
                DotcomToolbox.proliferateFile( filename );
            }
        } catch( Throwable t) {}

        try {
            //
            // Attempt to migrate dcmmkdir settings
            //
            IMProperties diskprop = new IMProperties();
            // This file comes from the shared CD_VAR directory, not the user's directory. The
            // fallbacks below equal the registry defaults, so a missing entry keeps the default
            // value.
            diskprop.recRead( IMEnvBase.getEnv("CD_VAR")+"/dcmmkdir.cfg" );
            this.setPreference( "burn_add_viewer", diskprop.getProperty("ADDVIEWER_CHECKED","true") );
            this.setPreference( "burn_omit_sr",    diskprop.getProperty("OMITSR_CHECKED",   "false") );
            this.setPreference( "burn_media_type", diskprop.getProperty("MEDIA_TYPE",       "CD" ));
            String comp = diskprop.getProperty("COMPRESSION");
            if (comp == null) {
                // COMPRESSION wins when present. Otherwise UNCOMPRESS_CHECKED decides: it defaults
                // to "true" and yields Uncompressed, while any other value such as "false" yields
                // AsIs.
                comp = "true".equals(diskprop.getProperty("UNCOMPRESS_CHECKED","true")) ? "Uncompressed" : "AsIs";
            }
            this.setPreference( "burn_compression", comp );

        } catch( Throwable t) {}

        try {
            //
            // Migrate default_page OUT of settings.cfg
            //
            IMProperties diskprop = new IMProperties();
            String       cf = IMEnvBase.getEnv("USERS_DATA")+"/"+m_user+"/settings.cfg";
            diskprop.recRead( cf );
            // Copies default_page into the preferences, falling back to the English tabWorkList
            // text. The key is then removed from settings.cfg, and that file is written back.
            this.setPreference( "default_page", diskprop.getProperty("default_page", LocalizedMessage.getEnglishMessage("tabWorkList")  ) )  ;
            diskprop.remove( "default_page" );
            diskprop.recWrite( cf );
        } catch( Throwable t) {}
        //
        // Save off the preferences
        //
        m_isChanged = true;
        this.save();
    }


    /** loads the preferences file
    */
    public void load() {
        // A missing file triggers migration, which saves on its own. An existing file is read over
        // the seeded defaults.
        if( !(new File( m_preferencesFileName )).exists() ) {
            this.checkAndConvertLegacy();
            return;
        }
        m_properties.recRead( m_preferencesFileName );
    }


    /** saves the preferences file
    */
    public void save() {
        // Nothing is written when no setPreference call changed a value since construction or the
        // last save.
        if (!m_isChanged) {
            m_debug.append(" NOT CHANGED\n");
            return;
        }
        m_debug.append(" SAVING "+ m_preferencesFileName+"\n");
        m_properties.recWrite( m_preferencesFileName );
        // The flag is cleared only after the write and the proliferateFile call return, so an
        // exception there leaves the instance marked changed.
        DotcomToolbox.proliferateFile( m_preferencesFileName );
        m_isChanged = false;
    }


    /**
     ** Get the preference value from the properties.
     */
    public String  getPreference( String key ) {
        // Known keys are always seeded, so a null result here means the key is neither registered
        // nor present in the loaded file.
        String result      = m_properties.getProperty( key );
        if (result == null)
          throw new IllegalArgumentException( "Unrecognized preference: "+ key );

        return result;
    }


    /**
     ** Set a preference value in the properties
     */
    public void setPreference( String key, String value ) {

        m_debug.append("Setting ["+key+"] to ["+value+"]\n");
        // The attempt goes into the debug trace before the null check, so a rejected null still
        // shows up there.
        if (value == null) {
            throw new NullPointerException("Null value was provided for "+key + " preference");
        }
        // setProperty returns the old value, or null for a new key. For example, replacing CD with
        // DVD sets the change flag, while setting CD again leaves the flag as it was.
        String previous = (String) m_properties.setProperty(key, value);
        m_debug.append("Previous value of  ["+key+"] was ["+previous+"]\n");

        // Both flags only accumulate, so a later unchanged set cannot clear an earlier change.
        m_isChanged |= !value.equals( previous );
        // A refresh is flagged only when the language key actually changes value.
        m_refreshNeeded |= (!value.equals(previous))
                          && "language".equals(key);
        m_debug.append("is changed: "+m_isChanged+" \n");
    }



   /**
    * Handle an update from the form
    */
   void processFormElement( IMSession session, String key ) {
       m_debug.append("Process Form Element "+key);
       // An unregistered key throws here before any request parameter is read.
       SettingInfo info = KNOWN_SETTINGS.get(key);
       if (info == null)
           throw new IllegalArgumentException( "Unrecognized preference: "+ key );

       String  fName = info.m_formName;

       m_debug.append("  Checking "+key+" ["+fName+"]\n");
       //
       // If the user provided the form element,
       //  first do the easy case
       //
       String result = session.request.getParameter( fName );
       m_debug.append("  New value for "+key+" ["+fName+"] : ["+result+"]\n");
       // A present parameter, even an empty string, is stored as sent. An absent one stores the
       // registry's fallback when that is non-null; for example, a missing cUPAddViewer makes
       // burn_add_viewer "false", while a missing cUPLanguage leaves language as it was.
       if (result != null) {
           this.setPreference( key, result );
       }
       else {
           if (info.m_formNull != null) {
               this.setPreference( key, info.m_formNull );
           }
       }
       m_debug.append("\n");
   }


    /**
     * For the known setting values, update as necessary from the form
     */
    public boolean processForm( IMSession session ) {

        // Processes every registered key, always returns true, and does not save; the caller must
        // call save() to write the result.
        for( String key : KNOWN_SETTINGS.keySet() ) {
         processFormElement( session, key );
        }
        return true;
    }

   /**
    * For a filtered subset of the known setting values, update as necessary from the form
    */
   public boolean processForm( IMSession session, String[] keys ) {

       // An unregistered key throws partway through the loop, and the keys before it have already
       // been applied in memory.
       for( int i=0; i<keys.length; ++i ) {
           processFormElement( session, keys[i] );
       }
       return true;
   }


}
