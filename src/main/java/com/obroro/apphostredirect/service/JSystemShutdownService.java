/*
 * Powers off or reboots the host by running shutdown through JShellUtil. Each method returns true
 * when the command raised no exception and false otherwise. On failure, the error is logged and
 * printed, and the shared future is completed exceptionally. A CompletableFuture completes only
 * once, so any later failure leaves it unchanged.
 */
package com.obroro.apphostredirect.service;

import com.obroro.apphostredirect.entity.JCommand;
import com.obroro.apphostredirect.entity.JModule;
import com.obroro.apphostredirect.util.JShellUtil;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import org.hibernate.bytecode.BytecodeLogger;
import org.springframework.stereotype.Service;

@Service
public class JSystemShutdownService {
    CompletableFuture<JModule> future = new CompletableFuture<>();

    public JSystemShutdownService() {
    }
    public boolean shutdown() {
        try {
            String command = "shutdown now";
            JShellUtil.executeCommand(new JCommand(command));
            // True means only that JShellUtil threw nothing; no exit value is checked here.
            return true;
        } catch (IOException | InterruptedException ex) {
            BytecodeLogger.LOGGER.error(ex.getLocalizedMessage(), ex);
            System.out.println(ex.getMessage());
            this.future.completeExceptionally(ex);
        }
        return false;
    }
    public boolean restart() {
        try {
            // The -r option reboots instead of powering off.
            String command = "shutdown -r now";
            JShellUtil.executeCommand(new JCommand(command));
            return true;
        } catch (IOException | InterruptedException ex) {
            System.out.println(ex.getMessage());
            BytecodeLogger.LOGGER.error(ex.getLocalizedMessage(), ex);
            this.future.completeExceptionally(ex);
        }
        return false;
    }
}
