<%@ include file="/WEB-INF/header.jspf" %>
<f:view locale="#{userController.user.locale}">
<%@ include file="/WEB-INF/nav.jspf" %>
<h3>Platby</h3>
<h:form id="money">${csrf}
 Částka <h:inputText id="amount" value="#{paymentModel.amount}"/> Kč
 <h:commandButton id="transfer" value="Převést z platebního systému" actionListener="#{ipsController.transferMoneyAction}"/>
 <h:commandButton id="sodexo" value="Převést do Cafeterie" actionListener="#{ipsController.putCreditToSodexo}"/>
</h:form>
<h:form id="account">${csrf}
 <h:commandButton id="clear" value="Vrátit celý kredit do platebního systému" actionListener="#{ipsController.clearAccountAction}"/>
 <h:commandButton id="state" value="Stav účtu" actionListener="#{ipsController.getAccountInfoAction}"/>
</h:form>
<h:form id="inkaso">${csrf}
 <h:selectBooleanCheckbox id="inkaso" value="#{userController.user.inkaso}"/> Inkaso,
 min. <h:inputText id="min" value="#{userController.user.inkasoMin}"/> max. <h:inputText id="max" value="#{userController.user.inkasoMax}"/>
 <h:commandButton id="save" value="Uložit inkaso" actionListener="#{ipsController.saveInkasoAction}"/>
</h:form>
</f:view>
</body>
</html>
