<%@ include file="/WEB-INF/header.jspf" %>
<f:view locale="#{userController.user.locale}">
<%@ include file="/WEB-INF/nav.jspf" %>
<div id="mainContext">
<cal:dbCalendarMonthTag/>
<%@ include file="/WEB-INF/menu.jspf" %>

<h3>Objednávky dne <h:outputText value="#{day}"/></h3>
<p>Objednáno podle typu chodu (id objednávky): oběd <h:outputText value="#{userController.getUserTypeOrdered(day, 1, false)}"/>,
 snídaně <h:outputText value="#{userController.getUserTypeOrdered(day, 2, false)}"/>,
 večeře <h:outputText value="#{userController.getUserTypeOrdered(day, 3, false)}"/>;
 objednávky dne stojí <h:outputText value="#{userController.getMealSumPrice(day, 1) + userController.getMealSumPrice(day, 2) + userController.getMealSumPrice(day, 3)}"/> Kč</p>

<h:form id="order">${csrf}<input type="hidden" name="day" value="${day}"/>
 Chod <input name="chod"/> výdejna <input name="vyd" placeholder="vlastní"/>
 <h:commandButton id="make" value="Objednat" action="#{userController.makeOrder(param.day, param.chod, empty param.vyd ? userController.user.vydejna : param.vyd, false)}"/>
</h:form>
<h:form id="reorder">${csrf}<input type="hidden" name="day" value="${day}"/>
 Chod <input name="chod"/> výdejna <input name="vyd" placeholder="vlastní"/>
 <h:commandButton id="reorder" value="Přeobjednat" action="#{userController.makeOrder(param.day, param.chod, empty param.vyd ? userController.user.vydejna : param.vyd, true)}"/>
</h:form>
<h:form id="allDay">${csrf}<input type="hidden" name="day" value="${day}"/>
 Chod <input name="chod"/>
 <h:commandButton id="allDay" value="Objednat celý den" action="#{userController.makeAllDayOrder(param.day, param.chod)}"/>
</h:form>
<h:form id="plus">${csrf}<input type="hidden" name="day" value="${day}"/>
 Objednávka <input name="obj"/> <h:commandButton id="plus" value="+1" action="#{userController.plusOrder(param.day, param.obj)}"/>
</h:form>
<h:form id="minus">${csrf}<input type="hidden" name="day" value="${day}"/>
 Objednávka <input name="obj"/> <h:commandButton id="minus" value="-1" action="#{userController.minusOrder(param.day, param.obj)}"/>
</h:form>
<h:form id="cancel">${csrf}<input type="hidden" name="day" value="${day}"/>
 Objednávka <input name="obj"/> <h:commandButton id="cancel" value="Zrušit" action="#{userController.deleteOrder(param.day, param.obj)}"/>
</h:form>
<h:form id="servery">${csrf}<input type="hidden" name="day" value="${day}"/>
 Objednávka <input name="obj"/> výdejna <input name="vyd"/>
 <h:commandButton id="servery" value="Změnit výdejnu" action="#{userController.changeServery(param.vyd, param.obj)}"/>
</h:form>
<h:form id="rating">${csrf}<input type="hidden" name="day" value="${day}"/>
 Objednávka <input name="obj"/> hodnocení <input name="hodnoceni"/>
 <h:commandButton id="rating" value="Hodnotit" action="#{userController.saveRating(param.obj, param.hodnoceni)}"/>
</h:form>

<h3>Burza</h3>
<h:form id="burzaPlus">${csrf}<input type="hidden" name="day" value="${day}"/>
 Objednávka <input name="obj"/> <h:commandButton id="burzaPlus" value="Dát do burzy" action="#{userController.plusBurza(param.day, param.obj)}"/>
</h:form>
<h:form id="burzaMinus">${csrf}<input type="hidden" name="day" value="${day}"/>
 Objednávka <input name="obj"/> <h:commandButton id="burzaMinus" value="Vzít z burzy zpět" action="#{userController.minusBurza(param.day, param.obj)}"/>
</h:form>
<h:form id="burzaTake">${csrf}<input type="hidden" name="day" value="${day}"/>
 Chod <input name="chod"/> výdejna <input name="vyd" placeholder="vlastní"/>
 <h:commandButton id="burzaTake" value="Převzít z burzy" action="#{userController.getBurza(param.day, param.chod, null, empty param.vyd ? userController.user.vydejna.toString() : param.vyd)}"/>
</h:form>

<h3>Údaje k objednávkám</h3>
<form method="get" action="main.jsp"><input type="hidden" name="day" value="${day}"/>
 Chod <input name="chod"/> typ chodu <input name="typ"/> objednávka <input name="obj"/>
 výdejna <input name="vyd"/> alergeny <input name="alergeny"/> <button type="submit">Zobrazit</button>
</form>
<h:panelGrid columns="2" border="1">
 <h:outputText value="Cena chodu"/><h:outputText id="price" value="#{empty param.chod ? '' : userController.getMealPrice(day, param.chod)}"/>
 <h:outputText value="Cena objednaného typu chodu"/><h:outputText value="#{empty param.typ ? '' : userController.getMealSumPrice(day, param.typ)}"/>
 <h:outputText value="Cena objednávky"/><h:outputText value="#{empty param.obj ? '' : userController.getMealSumPriceByOrder(day, param.obj)}"/>
 <h:outputText value="Objednat do"/><h:outputText id="orderUntil" value="#{empty param.chod ? '' : userController.getLimitByChod(day, param.chod).objednatDoDisplay}"/>
 <h:outputText value="Zrušit do"/><h:outputText value="#{empty param.obj ? '' : userController.getLimitByObjednavka(day, param.obj).zrusitDoDisplay}"/>
 <h:outputText value="Rušení zablokováno"/><h:outputText value="#{userController.statusBlocked}"/>
 <h:outputText value="Neplatná objednávka chodu"/><h:outputText value="#{empty param.chod ? '' : userController.hasNeplatneOrder(day, param.chod)}"/>
 <h:outputText value="Typ chodu objednán"/><h:outputText value="#{empty param.typ ? '' : userController.hasUserTypeOrdered(day, param.typ, false)}"/>
 <h:outputText value="Výdejna"/><h:outputText value="#{empty param.vyd ? userController.user.vydejnaName : userController.getVydejnaName(param.vyd)}"/>
 <h:outputText value="Poslední objednávka"/><h:outputText value="#{userController.lastOrderDate}"/>
</h:panelGrid>
<h:dataTable id="alergeny" value="#{empty param.alergeny ? null : userController.getAlergensFromUnstructured(param.alergeny)}" var="a">
    <h:column><h:outputText value="#{a.cislo}#{a.pismeno} #{a.nazev}"/></h:column>
</h:dataTable>
<h3>Přepnutí na strávníka (správce)</h3>
<form method="post" action="<%= request.getContextPath() %>/login/impersonate">${csrf}
 Uživatelské jméno <input name="username"/> <button type="submit">Přepnout</button>
</form>
<% if (request.isUserInRole("PREVIOUS_ADMINISTRATOR")) { %><form method="post" action="<%= request.getContextPath() %>/logout/impersonate">${csrf}<button type="submit">Zpět na vlastní účet</button></form><% } %>
</div>
</f:view>
</body>
</html>
