<%@ include file="/WEB-INF/header.jspf" %>
<f:view>
<h3>Obnovení hesla</h3>
<h:messages id="messages"/>
<h:form id="recovery">${csrf}
 Uživatelské jméno <h:inputText id="username" value="#{passwordRecoveryService.username}"/>
 <h:commandButton id="send" value="Obnovit heslo" action="#{passwordRecoveryService.recoverPasswordAction}"/>
</h:form>
<h:form id="passwordSetting">${csrf}
 <input type="hidden" name="token" value="<%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(request.getParameter("token")) %>"/>
 Nové heslo <h:inputSecret id="newPassword" value="#{passwordRecoveryService.newPassword}"/>
 Nové heslo znovu <h:inputSecret id="newPasswordConfirmation" value="#{passwordRecoveryService.newPasswordConfirmation}"/>
 <h:commandButton id="save" value="Nastavit heslo" actionListener="#{passwordRecoveryService.attrListener}" action="#{passwordRecoveryService.passwordSaveSettingAction}">
  <f:attribute name="recoveryToken" value="#{param.token}"/>
 </h:commandButton>
 <h:message id="errorMessage" for="errorMessage"/>
</h:form>
<p><a href="main.jsp">Přihlásit</a></p>
</f:view>
</body>
</html>
