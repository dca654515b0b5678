/*
 * Contract for a controller with five ActionEvent handlers, plus getter and setter pairs for an
 * IpsService, a PaymentModel and a UserController that implementations work with.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.functions.IpsService;

import javax.faces.event.ActionEvent;

public interface IpsController {

    void putCreditToSodexo(ActionEvent event);

    void clearAccountAction(ActionEvent event);

    void getAccountInfoAction(ActionEvent event);

    IpsService getIpsService();

    PaymentModel getPaymentModel();

    UserController getUserController();

    void saveInkasoAction(ActionEvent event);

    void setIpsService(IpsService ipsService);

    void setPaymentModel(PaymentModel paymentModel);

    void setUserController(UserController userController);

    void transferMoneyAction(ActionEvent event);
    
}
