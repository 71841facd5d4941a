/*
 * Mails backup-related alerts to administrators known to the authentication service and reports
 * how many messages went out. sendAlertEmail does the delivery: it tags the subject with the host
 * alias from the stored properties, fetches the users and sends to each admin with an email
 * address. The two backup methods reload those properties, build a full HTML page whose footer
 * shows the alias or, without one, the license serial, and pass it to sendAlertEmail. The
 * properties field is shared state: it is loaded at construction and replaced on each backup call,
 * and sendAlertEmail reads whichever copy was loaded last.
 */
package com.obroro.apphostredirect.service;

import com.obroro.apphostauthclient.ERole;
import com.obroro.apphostauthclient.JAuthenticationService;
import com.obroro.apphostauthclient.JUser;
import com.obroro.apphostlibmail.model.JServiceLocator;
import com.obroro.apphostlibmail.model.entity.JProperties;
import com.obroro.apphostlibmail.model.service.JPropertyService;
import com.obroro.apphostlibmail.service.JEmailService;
import com.obroro.licensesclient.JLicenseService;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;

import org.hibernate.bytecode.BytecodeLogger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import retrofit2.Response;

@Service
public class JEmailAlertService {

    @Autowired
    private JLicenseService licenseService;

    /**
     * Property snapshot used for the alias; sendAlertEmail does not refresh it, so a direct call
     * uses the copy from construction or from the latest backup method call.
     */
    private JProperties properties;

    @Autowired
    private JAuthenticationService authenticationService;

    private JPropertyService propertyService = JServiceLocator.getPropertyService();

    /**
     * Reads properties eagerly at bean creation; propertyService is already assigned because field
     * initializers run before the constructor body.
     */
    public JEmailAlertService() {
        this.properties = propertyService.readAllProperties();
    }

    /**
     * Returns one count per admin mail delivered without error. It returns 0 when the user request
     * fails or gives a null or empty body, or when no user qualifies. An IOException from fetching
     * users propagates to the caller.
     */
    public int sendAlertEmail(String subject, String htmlContent) throws IOException{
        String ipHostSubject = "";
        // A blank or whitespace-only alias leaves the subject unchanged; alias Matriz turns Alerta
        // de backup do IPHost into [IPHost Matriz] Alerta de backup do IPHost.
        if (properties.getIpHostAlias() != null && !properties.getIpHostAlias().trim().equals("")) {
            ipHostSubject = "[IPHost " + properties.getIpHostAlias() + "] "+subject;
        } else {
            ipHostSubject = subject;
        }
        int sent = 0;
        Response<List<JUser>> users = authenticationService.getUsers();
        if (users != null && users.isSuccessful()) {
            final List<JUser> userList = users.body();
            if (userList != null && !userList.isEmpty()) {
                BytecodeLogger.LOGGER.info("administradores para enviar email "+userList.toString());
                for(JUser user : userList) {
                    // The user list covers every role, so only holders of ROLE_ADMIN with a
                    // non-empty email get the message.
                    if (user.getUserRole().contains(ERole.ROLE_ADMIN) && user.getEmail() != null && !user.getEmail().isEmpty()) {
                        // The catch is per user, so a failed delivery is logged, is not counted,
                        // and the loop goes on with the next admin.
                        try{
                            JEmailService.getInstance().sendHtmlMessage(user.getEmail(),ipHostSubject, htmlContent);
                            sent++;
                        }catch(MessagingException mex){
                            BytecodeLogger.LOGGER.error("Error sending mail to " + user.getEmail());
                            BytecodeLogger.LOGGER.error("reason: " + mex.getLocalizedMessage(), mex);
                        }                            
                    }
                }
            }else{
                return 0;
            }
        }else{
            return 0;
        }
        return sent;
    }

    /**
     * Reloads properties first so a changed alias shows up both in this footer and in the subject
     * prefix added by sendAlertEmail. Returns the number of emails sent, or 0 when fetching users
     * fails with IOException.
     */
    public int sendErrorBackupToAdmin(){
        properties = propertyService.readAllProperties();
        String ipHostFooter = "<small style='color: white'>";
        // A non-blank alias goes into the footer in italics; otherwise the license serial follows
        // a Portuguese serial-number label. The italic element opened in either branch is closed
        // just below, so alias Matriz ends up as white small italic text reading Matriz.
        if (properties.getIpHostAlias() != null && !properties.getIpHostAlias().trim().equals("")) {
            ipHostFooter += "<i>" + properties.getIpHostAlias();
        } else {
            ipHostFooter += "Número de Série - <i>" + licenseService.getSerial();
        }
        ipHostFooter += "</i></small>";
        // Standalone Portuguese HTML page saying the module backup failed and asking the reader to
        // open the system for details; ipHostFooter is spliced into the bottom colored cell.
        final String htmlContent = "<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.0 Transitional//EN' 'http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd'>" +
                                    "<html xmlns:th='http://www.thymeleaf.org' xmlns='http://www.w3.org/1999/xhtml'>" +
                                    "<head>" +
                                    "    <title></title>" +
                                    "    <meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />" +
                                    "    <meta name='viewport' content='width=device-width, initial-scale=1.0' />" +
                                    "    <link href='http://fonts.googleapis.com/css?family=Roboto' rel='stylesheet' type='text/css' />" +
                                    "    <style>" +
                                    "        body {" +
                                    "            font-family: 'Roboto', sans-serif;" +
                                    "        }" +
                                    "        table {" +
                                    "            border-collapse: collapse;" +
                                    "        }" +
                                    "        th {" +
                                    "            text-align: center;" +
                                    "            height: 40px;" +
                                    "            color: #0082A8;" +
                                    "        }" +
                                    "    </style>" +
                                    "</head>" +
                                    "<body style='margin: 0; padding: 0;'>" +
                                    "    <table align='center' border='0' cellspacing=\\\"0\\\" rules=\\\"none\\\" cellpadding='0' cellspacing='0' width='600'" +
                                    "        style='border-collapse: collapse;'>" +
                                    "        <tr>" +
                                    "            <td style='padding: 30px 30px 40px 30px;'>" +
                                    "              Este email é um alarme do backup dos módulos do IPHost." +
                                    "<p>Um erro ocorreu e o backup não pôde ser concluído. Acesse o sistema para maiores informações.</p>" +
                                    "            </td>" +
                                    "        </tr>" +
                                    "        <tr>" +
                                    "            <td style='padding: 30px 10px 30px 10px;'>" +
                                    "                " +
                                    "            </td>" +
                                    "        </tr>" +
                                    "        <tr>" +
                                    "            <td bgcolor='#0082A8' color='white' style='padding: 30px 30px 30px 30px;border-radius: 5px 5px 5px 5px;'>" +
                                    "                <b><small style='color: white'>IPHost - Obroro Telecom</small></b><br>" +
                                    ipHostFooter +
                                    "            </td>" +
                                    "        </tr>" +
                                    "      </table>" +
                                    "   </body></html>";

        try {
            return sendAlertEmail("Alerta de backup do IPHost", htmlContent);
        } catch (IOException ex) {
            // The IOException from the user lookup is logged through java.util.logging, and the
            // method falls through to return 0, so callers get a count rather than an exception.
            Logger.getLogger(JEmailAlertService.class.getName()).log(Level.SEVERE, null, ex);
        }
        return 0;
    }

    /**
     * Same flow as sendErrorBackupToAdmin, with a message saying the configured backup destination
     * could not be reached and a different subject; it also reloads properties first so the alias
     * is current.
     */
    public int sendMountBackupFolderToAdmin(){
        properties = propertyService.readAllProperties();
        String ipHostFooter = "<small style='color: white'>";
        if (properties.getIpHostAlias() != null && !properties.getIpHostAlias().trim().equals("")) {
            ipHostFooter += "<i>" + properties.getIpHostAlias();
        } else {
            ipHostFooter += "Número de Série - <i>" + licenseService.getSerial();
        }
        ipHostFooter += "</i></small>";
        // Only the paragraph text and the subject passed below differ from the error-backup page;
        // the footer cell again carries ipHostFooter.
        final String htmlContent = "<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.0 Transitional//EN' 'http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd'>" +
                                    "<html xmlns:th='http://www.thymeleaf.org' xmlns='http://www.w3.org/1999/xhtml'>" +
                                    "<head>" +
                                    "    <title></title>" +
                                    "    <meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />" +
                                    "    <meta name='viewport' content='width=device-width, initial-scale=1.0' />" +
                                    "    <link href='http://fonts.googleapis.com/css?family=Roboto' rel='stylesheet' type='text/css' />" +
                                    "    <style>" +
                                    "        body {" +
                                    "            font-family: 'Roboto', sans-serif;" +
                                    "        }" +
                                    "        table {" +
                                    "            border-collapse: collapse;" +
                                    "        }" +
                                    "        th {" +
                                    "            text-align: center;" +
                                    "            height: 40px;" +
                                    "            color: #0082A8;" +
                                    "        }" +
                                    "    </style>" +
                                    "</head>" +
                                    "<body style='margin: 0; padding: 0;'>" +
                                    "    <table align='center' border='0' cellspacing=\\\"0\\\" rules=\\\"none\\\" cellpadding='0' cellspacing='0' width='600'" +
                                    "        style='border-collapse: collapse;'>" +
                                    "        <tr>" +
                                    "            <td style='padding: 30px 30px 40px 30px;'>" +
                                    "              Este email é um alarme de configuração do backup do IPHost." +
                                    "<p>Não foi possível acessar o destino configurado. Verifique sua rede e configurações</p>" +
                                    "            </td>" +
                                    "        </tr>" +
                                    "        <tr>" +
                                    "            <td style='padding: 30px 10px 30px 10px;'>" +
                                    "                " +
                                    "            </td>" +
                                    "        </tr>" +
                                    "        <tr>" +
                                    "            <td bgcolor='#0082A8' color='white' style='padding: 30px 30px 30px 30px;border-radius: 5px 5px 5px 5px;'>" +
                                    "                <b><small style='color: white'>IPHost - Obroro Telecom</small></b><br>" +
                                    ipHostFooter +
                                    "            </td>" +
                                    "        </tr>" +
                                    "      </table>" +
                                    "   </body></html>";

        try {
            // Returns the delivered count from sendAlertEmail, for example 2 when two of three
            // admins receive mail and one send throws MessagingException.
            return sendAlertEmail("Erro de configuração de backup", htmlContent);
        } catch (IOException ex) {
            // Logged the same way as the error-backup path; the method then returns 0.
            Logger.getLogger(JEmailAlertService.class.getName()).log(Level.SEVERE, null, ex);
        }
        return 0;
    }
}
