/*
 * Handles JSF action events that move money between the user's account, the payment system behind
 * IpsService and Sodexo, read that account's state and save inkaso settings. Each action reads the
 * shared PaymentModel or the user, calls one service and reports the outcome as a global
 * FacesMessage (null client id) with error or info severity, never a return value. After a
 * successful transfer the balance is refreshed through UserController.actualizeZustatekKreditu.
 * Collaborators are field-injected and also exposed through the IpsController getters and setters.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.CanteenUserDetails;
import cz.tortalin.zw.icant.functions.AccountState;
import cz.tortalin.zw.icant.functions.IpsService;
import cz.tortalin.zw.sodexo.SodexoService;

import java.math.BigDecimal;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;

import universalrouter.user.User;

public class SimpleIpsController implements IpsController {

    @Autowired
    private SodexoService sodexoService;

    @Autowired
    private IpsService ipsService;

    @Autowired
    private PaymentModel paymentModel;

    @Autowired
    private UserController userController;

    private static final Log LOGGER = LogFactory.getLog(SimpleIpsController.class);

    /**
     * The checks run in a fixed order and stop at the first that fails. SodexoService is therefore
     * only called with a positive amount that does not exceed getZustatekKreditu. For example, an
     * amount of 150 against a balance of 100 fails the second check and nothing is sent. The
     * double amount is converted with BigDecimal.valueOf, which goes through its shortest decimal
     * string, so 99.9 becomes 99.9 rather than a long binary expansion.
     */
    @Override
    public void putCreditToSodexo(ActionEvent event) {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        CanteenUser user = userController.getUser();
        if (paymentModel.getAmount() <= 0.0d) {
            FacesMessage facesMessage = new FacesMessage("Částka pro převod nesmí být nulová či záporná.");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        } else if (user.getZustatekKreditu() < paymentModel.getAmount()) {
            FacesMessage facesMessage = new FacesMessage("Nemáte dostatečný kredit. Zadejte nižší částku.");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        } else if (!sodexoService.putMoneyToSodexo(user, BigDecimal.valueOf(paymentModel.getAmount()))) {
            FacesMessage facesMessage = new FacesMessage("Nepodařilo se převést peníze do Cafeterie");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        } else {
            FacesMessage facesMessage = new FacesMessage("Bylo převedeno " + paymentModel.getAmount() + "Kč do Cafeterie");
            facesMessage.setSeverity(FacesMessage.SEVERITY_INFO);
            facesContext.addMessage(null, facesMessage);
            // Refreshing only on success means a refused or failed transfer leaves the balance as
            // it was last read.
            userController.actualizeZustatekKreditu(user);
        }
    }

    /**
     * Returns the whole balance and uses no PaymentModel input. actualizeZustatekKreditu first
     * re-reads the balance for the principal's user, and the double it returns becomes the amount
     * passed to clearAccount. Here the user comes from the security context, whereas
     * putCreditToSodexo takes it from userController.getUser().
     */
    @Override
    public void clearAccountAction(ActionEvent event) {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        BigDecimal kredit = BigDecimal.valueOf(getUserController().actualizeZustatekKreditu(((CanteenUserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUser()));
        if (!ipsService.clearAccount(kredit)) {
            FacesMessage facesMessage = new FacesMessage("Nepodařilo se vrátit peníze do platebního systému");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        } else {
            FacesMessage facesMessage = new FacesMessage("Bylo vráceno " + kredit + "Kč do platebního systému. ");
            facesMessage.setSeverity(FacesMessage.SEVERITY_INFO);
            facesContext.addMessage(null, facesMessage);
            // This second refresh runs only after clearAccount succeeded, so the stored balance
            // reflects the returned amount.
            userController.actualizeZustatekKreditu(((CanteenUserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUser());
        }
    }

    /**
     * Passes the PaymentModel amount straight to IpsService, with no sign or balance checks. Only
     * the boolean result decides which message appears and whether the balance is refreshed.
     */
    @Override
    public void transferMoneyAction(ActionEvent event) {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        if (!ipsService.transferMoney(paymentModel.getAmount())) {
            FacesMessage facesMessage = new FacesMessage("Nepodařilo se převést peníze z platebního systému");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        } else {
            FacesMessage facesMessage = new FacesMessage("Bylo převedeno " + paymentModel.getAmount() + "Kč z platebního systému. ");
            facesMessage.setSeverity(FacesMessage.SEVERITY_INFO);
            facesContext.addMessage(null, facesMessage);
            userController.actualizeZustatekKreditu(((CanteenUserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUser());
        }
    }

    /**
     * Any exception raised while fetching or formatting the account state is logged with its stack
     * trace and turned into an error message. The action therefore never propagates it to JSF.
     */
    @Override
    public void getAccountInfoAction(ActionEvent event) {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        try {
            AccountState accountState = ipsService.getAccountState();
            FacesMessage facesMessage = new FacesMessage("Stav účtu - aktuální zůstatek: " + accountState.getZustatekAktualni() + "Kč, disponibilní zůstatek: " + accountState.getZustatekDisponibilni() + "Kč");
            facesMessage.setSeverity(FacesMessage.SEVERITY_INFO);
            facesContext.addMessage(null, facesMessage);
        } catch (Exception exc) {
            LOGGER.error("Nepodařilo se zíslat informaci o stavu účtu z platebního systému", exc);
            FacesMessage facesMessage = new FacesMessage("Nepodařilo se zíslat informaci o stavu účtu z platebního systému");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        }
    }

    /**
     * The limits are checked only when isInkaso is true, and the three checks are independent, so
     * one request can queue several errors. With min 100 and max 50 only the first check fires;
     * with min -5 and max -10 all three fire. saveInkaso runs only if none fired, and it takes no
     * arguments, so the checked values are not passed to it. Comparisons call doubleValue(), so a
     * null limit throws and ends in the catch block.
     */
    @Override
    public void saveInkasoAction(ActionEvent event) {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        try {
            User user = userController.getUser();
            boolean inkasoValid = true;
            if (user.isInkaso()) {
                if (user.getInkasoMax().doubleValue() < user.getInkasoMin().doubleValue()) {
                    FacesMessage facesMessage = new FacesMessage("Maximální částka nesmí být menší, než minimální.");
                    facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
                    facesContext.addMessage(null, facesMessage);
                    inkasoValid = false;
                }
                if (user.getInkasoMin().doubleValue() < 0.0d) {
                    FacesMessage facesMessage = new FacesMessage("Minimální částka musí být větší než 0.");
                    facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
                    facesContext.addMessage(null, facesMessage);
                    inkasoValid = false;
                }
                if (user.getInkasoMax().doubleValue() < 0.0d) {
                    FacesMessage facesMessage = new FacesMessage("Maximální částka musí být větší než 0.");
                    facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
                    facesContext.addMessage(null, facesMessage);
                    inkasoValid = false;
                }
            }
            if (inkasoValid) {
                ipsService.saveInkaso();
            }
        } catch (Exception exc) {
            LOGGER.error("Nepodařilo se uložit nastavení inkasa", exc);
            FacesMessage facesMessage = new FacesMessage("Nepodařilo se uložit nastavení inkasa");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        }
    }

    /**
     * These accessors implement IpsController; the setters replace the injected collaborators that
     * every action uses.
     */
    @Override
    public IpsService getIpsService() {
        return ipsService;
    }

    @Override
    public void setIpsService(IpsService ipsService) {
        this.ipsService = ipsService;
    }

    @Override
    public PaymentModel getPaymentModel() {
        return paymentModel;
    }

    @Override
    public void setPaymentModel(PaymentModel paymentModel) {
        this.paymentModel = paymentModel;
    }

    @Override
    public UserController getUserController() {
        return userController;
    }

    @Override
    public void setUserController(UserController userController) {
        this.userController = userController;
    }
}
