<%@ include file="/WEB-INF/header.jspf" %>
<f:view locale="#{userController.user.locale}">
<%@ include file="/WEB-INF/nav.jspf" %>
<h3>Nastavení</h3>
<h:form id="personal">${csrf}
 Mobil <h:inputText id="mobil" value="#{userController.user.mobil}"/>
 E-mail <h:inputText id="email" value="#{userController.user.email}"/>
 <h:commandButton id="save" value="Uložit" action="#{userController.userSaveSettingAction}"/>
</h:form>
<h:form id="passwordSetting">${csrf}
 Současné heslo <h:inputSecret id="current" value="#{userController.user.passwordcurrent}"/>
 Nové heslo <h:inputSecret id="password" value="#{userController.user.password}"/>
 Nové heslo znovu <h:inputSecret id="second" value="#{userController.user.passwordsecond}"/>
 <h:commandButton id="save" value="Změnit heslo" action="#{userController.passwordSaveSettingAction}"/>
 <h:message id="errorMessage" for="errorMessage"/>
</h:form>
<h:form id="language">${csrf}
 Jazyk: <h:commandButton id="cs" value="Čeština" action="#{userController.saveLocaleAction('cs')}"/>
 <h:commandButton id="en" value="English" action="#{userController.saveLocaleAction('en')}"/>
</h:form>
<h:form id="notifications">${csrf}
 <h:selectBooleanCheckbox id="noOrders" value="#{userController.user.notifications['noOrdersMailing']}"/> Bez objednávek na příští týden
 <h:selectBooleanCheckbox id="credit" value="#{userController.user.notifications['noEnoughCredit']}"/> Nízký kredit
 <h:selectBooleanCheckbox id="history" value="#{userController.user.notifications['historyReport']}"/> Přehled historie
 <h:commandButton id="save" value="Uložit upozornění" action="#{userController.saveNotificationsAction}"/>
</h:form>
<h:form id="alergens">${csrf}
<h:panelGrid columns="2">
 <h:dataTable id="first" value="#{userController.allergensFirsColumn}" var="a">
  <h:column><h:selectBooleanCheckbox id="a" value="#{userController.user.alergens[a]}"/><h:outputText value="#{a.number}#{a.letter} #{a.name}"/></h:column>
 </h:dataTable>
 <h:dataTable id="second" value="#{userController.allergensSecondColumn}" var="a">
  <h:column><h:selectBooleanCheckbox id="a" value="#{userController.user.alergens[a]}"/><h:outputText value="#{a.number}#{a.letter} #{a.name}"/></h:column>
 </h:dataTable>
</h:panelGrid>
 <h:commandButton id="save" value="Uložit alergeny" action="#{userController.saveAlergensAction}"/>
</h:form>
</f:view>
</body>
</html>
