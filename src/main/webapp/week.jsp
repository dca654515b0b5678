<%@ include file="/WEB-INF/header.jspf" %>
<f:view locale="#{userController.user.locale}">
<%@ include file="/WEB-INF/nav.jspf" %>
<div id="topContext">
<cal:dbCalendarWeekTag/>
</div>
<div id="mainContext">
<%@ include file="/WEB-INF/menu.jspf" %>
</div>
</f:view>
</body>
</html>
