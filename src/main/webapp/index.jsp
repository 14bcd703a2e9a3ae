<%@ page import="mellevex.jsputil.TabToolbox, mellevex.util.UserPreferences" %><%
    // The start page: the signed-in user's default page
    response.sendRedirect(TabToolbox.STARTPAGESMAP.get(UserPreferences.getPrefValue(request.getRemoteUser(), "default_page")));
%>
