<%@ include file="/WEB-INF/header.jspf" %>
<f:view locale="#{userController.user.locale}">
<%@ include file="/WEB-INF/nav.jspf" %>
<h3>Konto</h3>
<h:panelGrid columns="2" border="1">
 <h:outputText value="Aktuální kredit"/><h:outputText id="credit" value="#{userController.user.zustatekKreditu}"/>
 <h:outputText value="Spotřeba v tomto měsíci"/><h:outputText value="#{userController.user.mesicniSpotreba}"/>
</h:panelGrid>
<h:form id="period">${csrf}
 Období (rrrr-mm) <h:inputText id="obdobi" value="#{userAccountSession.obdobi}"/> <h:commandButton id="show" value="Zobrazit"/>
</h:form>
<h:panelGrid columns="2" border="1">
 <h:outputText value="Kredit ke konci období"/><h:outputText value="#{userController.getZustatekKreditu(userAccountSession.endDate)}"/>
 <h:outputText value="Objednávky"/><h:outputText value="#{userController.getOrdersSum(userAccountSession.startDate, userAccountSession.endDate)}"/>
 <h:outputText value="Platby"/><h:outputText value="#{userController.getPaymentsSum(userAccountSession.startDate, userAccountSession.endDate, userAccountSession.obdobi, userAccountSession.previousObdobi)}"/>
 <h:outputText value="Ostatní platby"/><h:outputText value="#{userController.getOthersSum(userAccountSession.obdobi)}"/>
 <h:outputText value="Zůstatek období"/><h:outputText value="#{userController.getZustatekObdobi(userAccountSession.obdobi)}"/>
</h:panelGrid>
<h4>Historie plateb a objednávek</h4>
<h:dataTable id="history" value="#{userAccountSession.history}" var="h" border="1">
    <h:column><h:outputText value="#{h.date}"><f:convertDateTime pattern="d. M. yyyy"/></h:outputText></h:column>
    <h:column><h:outputText value="#{h.description}"/></h:column>
    <h:column><h:outputText value="#{h.price}"/></h:column>
</h:dataTable>
<h4>Počty objednávek v období</h4>
<h:panelGrid columns="5" border="1" rendered="#{not empty globalCanteenService.getPavPoctyObj(userController.user.id, userAccountSession.obdobi)}">
 <h:outputText value="#{globalCanteenService.getChodNameBySymbol('O')}"/><h:outputText value="#{globalCanteenService.getChodNameBySymbol('S')}"/>
 <h:outputText value="#{globalCanteenService.getChodNameBySymbol('V')}"/><h:outputText value="Dop. svačiny"/><h:outputText value="Odp. svačiny"/>
 <h:outputText value="#{globalCanteenService.getPavPoctyObj(userController.user.id, userAccountSession.obdobi).obedy}"/>
 <h:outputText value="#{globalCanteenService.getPavPoctyObj(userController.user.id, userAccountSession.obdobi).snidane}"/>
 <h:outputText value="#{globalCanteenService.getPavPoctyObj(userController.user.id, userAccountSession.obdobi).vecere}"/>
 <h:outputText value="#{globalCanteenService.getPavPoctyObj(userController.user.id, userAccountSession.obdobi).dopSvaciny}"/>
 <h:outputText value="#{globalCanteenService.getPavPoctyObj(userController.user.id, userAccountSession.obdobi).odpSvaciny}"/>
</h:panelGrid>
<h4>Jídelna</h4>
<h:panelGrid columns="1">
 <h:outputText value="#{globalCanteenService.infoOnJidelna.nazev}, #{globalCanteenService.infoOnJidelna.ulice}, #{globalCanteenService.infoOnJidelna.psc} #{globalCanteenService.infoOnJidelna.mesto}"/>
 <h:outputText value="IČO #{globalCanteenService.infoOnJidelna.ico}, DIČ #{globalCanteenService.infoOnJidelna.dic}"/>
 <h:outputText value="Účet #{globalCanteenService.infoOnJidelna.cisloUctu}/#{globalCanteenService.infoOnJidelna.kodBanky} (#{globalCanteenService.infoOnJidelna.nazevBanky})"/>
 <h:outputText value="#{globalCanteenService.infoOnJidelna.pracovnik}, #{globalCanteenService.infoOnJidelna.telefone}, #{globalCanteenService.infoOnJidelna.mail}"/>
</h:panelGrid>
</f:view>
</body>
</html>
