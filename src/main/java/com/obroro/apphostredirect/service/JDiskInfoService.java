/*
 * Samples root filesystem usage in bytes every five seconds with df, keeps a rolling in-memory
 * history and streams each sample to registered server-sent-event emitters, the same way the CPU
 * sampler does. Once a day at noon it takes a fresh sample. When more than 90 percent is used, it
 * fetches the user list from the authentication service and mails a fixed HTML alert to
 * administrators that have an email address.
 */
package com.obroro.apphostredirect.service;

import com.obroro.apphostauthclient.ERole;
import com.obroro.apphostauthclient.JAuthenticationService;
import com.obroro.apphostauthclient.JUser;
import com.obroro.apphostlibmail.service.JEmailService;
import com.obroro.apphostredirect.dto.JDiskInfoDTO;
import com.obroro.apphostredirect.entity.JCommand;
import com.obroro.apphostredirect.entity.JDiskInfo;
import com.obroro.apphostredirect.util.JShellUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.MessagingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import retrofit2.Response;

@Service
public class JDiskInfoService {

    private static final Logger LOGGER = LoggerFactory.getLogger(JDiskInfoService.class);

    /**
     * Rolling sample buffer that update caps at 119 entries; getHistory returns this same list,
     * not a copy.
     */
    private final List<JDiskInfo> history = new ArrayList<JDiskInfo>();

    private final List<SseEmitter> emitters = new CopyOnWriteArrayList<SseEmitter>();

    @Autowired
    private JAuthenticationService authenticationService;

    public List<JDiskInfo> getHistory() {
        return history;
    }

    @Scheduled(fixedDelay = 5000)
    public void update() {
        if (history.size() > 118) {
            history.remove(0);
        }

        final JDiskInfo info = getDiskInfo();
        history.add(info);

        sendDiskInfo(info);
    }

    /**
     * Spring cron fields are second, minute, hour, day of month, month and day of week, so this
     * runs daily at 12:00:00 server time.
     */
    @Scheduled(cron = "0 0 12 ? * *")
    public void verify() {
        final JDiskInfo info = getDiskInfo();
        // Percentage is used over used-plus-free as computed by getDiskInfo: 950 used of 1000
        // total gives 95 and triggers the alert. The cast to double avoids long division, which
        // would give 0 whenever used is below total.
        final double used = ((double) info.getUsedSpace() / info.getTotalSpace()) * 100;

        if (used > 90) {
            try {
                final Response<List<JUser>> response = authenticationService.getUsers();
                if (response.isSuccessful()) {
                    final List<JUser> userList = response.body();
                    if (userList == null || userList.isEmpty()) {
                        return;
                    }

                    // The MessagingException catch sits outside this loop, so a failed send to one
                    // admin ends the run and the admins after it are not mailed.
                    for (JUser user : userList) {
                        if (user.getUserRole().contains(ERole.ROLE_ADMIN) && user.getEmail() != null && !user.getEmail().isEmpty()) {
                            sendAlertToEmail(user.getEmail());
                        }
                    }
                }
            }
            catch (IOException | MessagingException ex) {
                LOGGER.error(ex.getLocalizedMessage(), ex);
            }
        }
    }

    /**
     * Sends the fixed Portuguese storage-alert HTML page to one address through the shared email
     * service instance; delivery failures reach the caller as MessagingException.
     */
    public void sendAlertToEmail(String email) throws MessagingException {
        final String htmlContent = "<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.0 Transitional//EN' 'http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd'>" +
            "<html xmlns:th='http://www.thymeleaf.org' xmlns='http://www.w3.org/1999/xhtml'>" +
            "    <head>" +
            "        <title></title>" +
            "        <meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />" +
            "        <meta name='viewport' content='width=device-width, initial-scale=1.0'/>" +
            "        <link href='http://fonts.googleapis.com/css?family=Roboto' rel='stylesheet' type='text/css'/>" +
            "        <style>" +
            "            body {" +
            "                font-family: 'Roboto', sans-serif;" +
            "            }" +
            "        </style>" +
            "    </head>" +
            "    <body style='margin: 0; padding: 0;'>" +
            "        <table align='center' border='0' cellpadding='0' cellspacing='0' width='600' style='border-collapse: collapse;'>" +
            "            <tr>" +
            "                <td style='padding: 30px 30px 40px 30px;'> " +
            "                   Este email é um alarme de armazenamento do IPHost, verifique o espaço em disco do seu servidor." +
            "                </td>" +
            "            </tr>" +
            "            <tr>" +
            "                <td bgcolor='#0082A8' color='white' style='padding: 30px 30px 30px 30px;border-radius: 5px 5px 5px 5px;'>" +
            "                    <small style='color: white'>IPHost - Obroro Telecom</small>" +
            "                </td>" +
            "            </tr>" +
            "        </table>" +
            "    </body>" +
            "</html>";

        JEmailService.getInstance().sendHtmlMessage(email,
            "Alerta de armazenamento do IPHost",
            htmlContent);
    }

    public void addEmitter(final SseEmitter emitter) {
        emitters.add(emitter);
    }

    public void removeEmitter(final SseEmitter emitter) {
        emitters.remove(emitter);
    }

    public void sendDiskInfo(JDiskInfo info) {
        final List<SseEmitter> deadEmitters = new ArrayList<SseEmitter>();
        // Iterating the copy-on-write list works on a snapshot, so emitters added or removed
        // concurrently do not disturb the loop; emitters whose send throws IOException are dropped
        // afterwards.
        emitters.forEach((emitter) -> {
            try {
                emitter.send(SseEmitter.event().data(new JDiskInfoDTO(info)));
            }
            catch (IOException ex) {
                LOGGER.error(ex.getLocalizedMessage(), ex);
                deadEmitters.add(emitter);
            }
        });

        emitters.removeAll(deadEmitters);
    }

    public JDiskInfo getDiskInfo() {
        try {
            // With one-byte blocks df prints sizes in bytes; awk takes the last output line and
            // prints its size, used and available columns joined by @, for example 1000@600@300.
            final String message = JShellUtil.executeCommand(new JCommand("df --block-size=1 / | awk 'BEGIN{OFS=\"@\"} END {print $2,$3,$4}'"));
            // Output without the @ separator, such as an empty result, yields null instead of a
            // sample.
            if ((message == null) || !message.contains("@")) {
                return null;
            }

            // Index 0, df's own size column, is ignored and total is rebuilt as used plus
            // available, so 1000@600@300 yields total 900, used 600 and free 300.
            final String[] diskInfo = message.split("@");

            final JDiskInfo info = new JDiskInfo(new Date());
            final Long totalSpace = Long.valueOf(diskInfo[1]) + Long.valueOf(diskInfo[2]);
            info.setTotalSpace(totalSpace);
            info.setUsedSpace(Long.valueOf(diskInfo[1]));
            info.setFreeSpace(Long.valueOf(diskInfo[2]));

            return info;
        }
        catch (IOException | InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
            return null;
        }
    }

}
