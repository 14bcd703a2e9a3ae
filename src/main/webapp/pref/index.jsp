<%@ page import="java.io.PrintWriter, java.util.HashMap, java.util.Map, mellevex.http.IMRequest, mellevex.imsession.IMSession, mellevex.util.*" %><%
    IMSession s = new IMSession(request.getRemoteUser(), session.getId(), new IMRequest(request.getParameterMap()), new PrintWriter(out));
    UserPreferences pref = new UserPreferences(s.regID);
    pref.load();
    SaveNotification notification = null;
    if ("POST".equals(request.getMethod())) {
        pref.processForm(s);
        notification = new SaveNotification(pref.isRefreshNeeded());
        pref.save();
    }
    Map<String, Select> selects = new HashMap<String, Select>();
    selects.put("default_page", UserPreferences.SELECT_DEFAULT_PAGE);
    selects.put("language", UserPreferences.SELECT_LANGUAGE);
    selects.put("qv_thumbnail_size", UserPreferences.SELECT_QV_THUMBNAIL);
    selects.put("burn_media_type", UserPreferences.SELECT_MEDIA_TYPE);
    selects.put("burn_compression", UserPreferences.SELECT_MEDIA_COMPRESSION);
%><html><head><title>Preferences</title>
<% UserPreferences.guiPrintJSInclude(s); s.out.flush(); %>
</head><body onload="onMediaCompressionSelected()">
<form name="prefs" method="post" action="/pref/index.jsp"><table border=0 width="100%" cellspacing=0>
<%
    UserPreferences.guiPrintPageHeaderRow(s, LocalizedMessage.getSimpleMessage("PREF_TITLE"), "prefs", notification);
    for (String key : UserPreferences.KNOWN_SETTINGS.keySet()) {
        String value = pref.getPreference(key);
        String def = UserPreferences.getDefaultValue(key);
        Elem elem = selects.containsKey(key) ? selects.get(key).selected(value)
                  : new Elem("true".equals(def) || "false".equals(def) ? "checkbox" : "text", UserPreferences.getFormName(key), value);
        UserPreferences.guiPrintSettingRow(s, LocalizedMessage.getSimpleMessage(UserPreferences.getFormName(key)), elem, null);
    }
    UserPreferences.guiPrintPageFooterRow(s, "prefs");
    s.out.flush();
%>
</table></form></body></html>
