<%@ page import="java.io.PrintWriter, java.net.URLEncoder, java.nio.charset.StandardCharsets, java.util.Map, mellevex.http.IMRequest, mellevex.imsession.IMSession, mellevex.imtables.*, mellevex.tables.*, mellevex.util.Helper" %><%
    // The signed-in user's worklist. Parameters: folder, sort, page, pageSize, fields, ws, changedFirst,
    // localOnly, rowLimit, prefetch, global (all folders), expand (RELEV or PRIOR), open (a study, with its key), mode=update with id_<SYUI>.
    IMSession s = new IMSession(request.getRemoteUser(), session.getId(), new IMRequest(request.getParameterMap()), new PrintWriter(out));
    WorklistTableParams params = new WorklistTableParams(s.regID, s.request);
    TableDescriptor table = new TableDescriptor("/cases/index.jsp");
    table.setTableParams(params);
    table.setUpdating("update".equals(request.getParameter("mode")));
    WorklistResult wlr = new WorklistResult(s, table);
    wlr.setGlobal("true".equals(request.getParameter("global")));
    String open = request.getParameter("open");
    if (open != null && !WorklistResult.isInAccessList(s, open, request.getParameter("key"))) {
        response.sendError(403, "Study not accessible: " + open);
        return;
    }
    StringBuilder keep = new StringBuilder();
    for (Map.Entry<String, String[]> p : request.getParameterMap().entrySet()) {
        String n = p.getKey();
        if (!n.equals("page") && !n.startsWith("inc") && !n.equals("open") && !n.equals("key") && !n.equals("mode") && !n.startsWith("id_")) {
            keep.append('&').append(URLEncoder.encode(n, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(p.getValue()[0], StandardCharsets.UTF_8));
        }
    }
    String[] fields = params.isPrefetch() ? new String[] {"STYIUID", "SRCSTUDY", "PNAME", "MODALITY", "N"} : params.getFields().split(",");
    String[] priorFields = params.isPrefetch() ? new String[] {"SYUI", "NSRC", "PNAM", "MODY", "N___"} : fields;
%><html><head><title>Worklist</title></head><body>
<%
    if (!wlr.generateResult()) {
        s.out.println("<p id=\"error\">The worklist could not be read.</p>");
    }
    else {
        s.out.println("<p id=\"count\">" + wlr.countAll() + " studies" + (wlr.isComplete() ? "" : " (limited to " + wlr.getLimit() + ")") + "</p>");
        s.out.print("<table border=1><tr><th></th>");
        for (String f : fields) s.out.print("<th>" + Helper.htmlEncode(f) + "</th>");
        s.out.println("</tr>");
        DBLDSWrapperSqlResult.IncrementalContext last = null;
        while (wlr.next()) {
            String id = params.isPrefetch() ? wlr.getPrefetchFieldValue("STYIUID") : wlr.getValue("SYUI");
            s.out.print("<tr class=\"row\" id=\"row_" + Helper.htmlEncode(id) + "\"><td><a href=\"?open=" + URLEncoder.encode(id, StandardCharsets.UTF_8) + keep + "\">open</a></td>");
            for (String f : fields) s.out.print("<td>" + Helper.htmlEncode(params.isPrefetch() ? wlr.getPrefetchFieldValue(f, "") : wlr.getValue(f, "")) + "</td>");
            s.out.println("</tr>");
            if (wlr.isExpanded()) {
                for (SingleRowResult prior : wlr.expandRow(s, false)) {
                    s.out.print("<tr class=\"prior\" id=\"prior_" + Helper.htmlEncode(prior.getID()) + "\"><td>prior" + (prior.isInAccessList() ? "" : " (no access)") + "</td>");
                    for (String f : priorFields) s.out.print("<td>" + Helper.htmlEncode(prior.getValue(f)) + "</td>");
                    s.out.println("</tr>");
                }
            }
            if (!params.isPrefetch()) last = wlr.getIncrementalContext();
        }
        s.out.println("</table>");
        s.out.println("<p><a id=\"nextPage\" href=\"?page=" + (params.getPage() + 1) + keep + "\">next page</a>"
                + (last == null ? "" : " <a id=\"nextRows\" href=\"?" + last.toParams() + keep + "\">rows after the last</a>") + "</p>");
        if (open != null) {
            String[] prevNext = wlr.findRowByID(open);
            if (prevNext == null) {
                s.out.println("<p id=\"open\">" + Helper.htmlEncode(open) + " is not on this page.</p>");
            }
            else {
                if (prevNext[0] == null || prevNext[1] == null) {
                    String[] beyond = wlr.getNeighbourRowsByValues(wlr.getIncrementalContext().m_values);
                    prevNext[0] = prevNext[0] == null ? beyond[0] : prevNext[0];
                    prevNext[1] = prevNext[1] == null ? beyond[1] : prevNext[1];
                }
                s.out.println("<p id=\"open\">Study " + Helper.htmlEncode(open) + ": " + Helper.htmlEncode(wlr.getValue("PNAM", "")) + " "
                        + Helper.htmlEncode(wlr.getValue("DATE", "")) + "; previous: <span id=\"prev\">" + Helper.htmlEncode(prevNext[0])
                        + "</span>, next: <span id=\"next\">" + Helper.htmlEncode(prevNext[1]) + "</span></p>");
            }
        }
    }
    s.out.flush();
%>
</body></html>
