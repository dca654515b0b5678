<%@ include file="/WEB-INF/header.jspf" %>
<f:view locale="#{userController.user.locale}">
<%@ include file="/WEB-INF/nav.jspf" %>
<h3>Zprávy</h3>
<h:form id="messagesForm">${csrf}
<h4>Blokující zprávy</h4>
<h:dataTable id="blocking" value="#{messagesModel.blockingMessages}" var="m" border="1">
    <h:column><h:outputText value="#{m.subject}"/></h:column>
    <h:column><h:outputText value="#{m.text}"/></h:column>
    <h:column><h:commandButton id="confirm" value="Přečteno" action="#{messagesModel.confirmMessageAction(m.id)}"/></h:column>
</h:dataTable>
<h4>Aktuální zprávy</h4>
<h:dataTable id="active" value="#{messagesModel.messages}" var="m" border="1">
    <h:column><h:outputText value="#{m.subject}"/></h:column>
    <h:column><h:outputText value="#{m.text}"/></h:column>
    <h:column><h:commandButton id="confirm" value="Přečteno" action="#{messagesModel.confirmMessageAction(m.id)}"/></h:column>
</h:dataTable>
</h:form>
</f:view>
</body>
</html>
