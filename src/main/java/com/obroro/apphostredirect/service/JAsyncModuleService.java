/*
 * Manages the optional modules listed in EModule by running yum, systemctl, psql and build
 * commands through JShellUtil and reading their text output. The read methods turn command output
 * into a JModule snapshot or a single value, and they return null when output is missing or a
 * command fails. The @Async actions run their command lists in order and then complete a
 * CompletableFuture. Most of them complete it with a fresh getModule snapshot, so the caller sees
 * the state after the change. Installing some modules first runs private setup chains for Asterisk
 * or for PostgreSQL databases, and these share the two configured passwords.
 */
package com.obroro.apphostredirect.service;

import com.obroro.apphostredirect.entity.JCommand;
import com.obroro.apphostredirect.entity.JModule;
import com.obroro.apphostredirect.enumeration.EDependency;
import com.obroro.apphostredirect.enumeration.EModule;
import com.obroro.apphostredirect.enumeration.ERepository;
import com.obroro.apphostredirect.util.JShellUtil;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class JAsyncModuleService {

    private final static Logger LOGGER = LoggerFactory.getLogger(JAsyncModuleService.class);

    /** The PostgreSQL passwords come from the settings and reach the commands through their environment. */
    @Value("${iphost.postgres.password}")
    private String postgresPassword;
    /**
     * Used only when the appuser role is created during PostgreSQL setup, while postgresPassword
     * serves both the postgres user change and the PGPASSWORD lookups that create databases.
     */
    @Value("${iphost.postgres.appuser.password}")
    private String appUserPassword;

    /**
     * Expires yum's metadata cache first so that getLastVersion sees current updates; a failure
     * there is only logged and the listing goes on with whatever cache exists. It builds one
     * JModule per EModule constant in declaration order, and each one needs several shell calls,
     * so this runs long. An IOException or InterruptedException never completes the future
     * exceptionally.
     */
    @Async
    public CompletableFuture<List<JModule>> findAll() {
        CompletableFuture<List<JModule>> future = new CompletableFuture<>();
        try {
            JCommand command = new JCommand("yum clean expire-cache");
            JShellUtil.executeCommand(command);
        } catch (IOException | InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
        }
        final List<JModule> moduleList = new ArrayList<>();
        for (EModule value : EModule.values()) {
            moduleList.add(getModule(value));
        }
        future.complete(moduleList);
        return future;
    }

    /**
     * The snapshot always has id and name. Version is set only when yum reports the package
     * installed, and status and lastVersion are looked up only in that case, so a module that is
     * not installed has null version, status and lastVersion. lastVersion is set only when the
     * update text differs from the installed one: installed 2.1-4 with update 2.1-5 gives
     * lastVersion 2.1-5, while equal strings leave it null.
     */
    public JModule getModule(EModule value) {
        final JModule module = new JModule();
        module.setId(value.getId());
        module.setName(value.getName());
        String version = getModuleVersion(value.getId());
        if (version != null && !version.isEmpty()) {
            module.setVersion(version);
            // Status is queried only for modules that declare a systemd service.
            if (value.getService() != null) {
                module.setStatus(getModuleStatus(value.getService()));
            }
            String lastVersion = getLastVersion(value.getId());
            if (lastVersion != null && !lastVersion.isEmpty() && !lastVersion.equals(version)) {
                module.setLastVersion(lastVersion);
            }
        }

        // Dependencies
        value.getDependencies().stream().map((dependency) -> {
            // Dependency entries carry only id, version and lastVersion, never a name or status,
            // and they use the same installed and update rules as the module itself.
            final JModule jDependency = new JModule();
            jDependency.setId(dependency.getName());
            String dependencyVersion = getModuleVersion(dependency.getName());
            if (dependencyVersion != null && !dependencyVersion.isEmpty()) {
                jDependency.setVersion(dependencyVersion);
                String lastDependencyVersion = getLastVersion(jDependency.getId());
                if (lastDependencyVersion != null && !lastDependencyVersion.isEmpty() && !lastDependencyVersion.equals(dependencyVersion)) {
                    jDependency.setLastVersion(lastDependencyVersion);
                }
            }
            return jDependency;
        }).forEachOrdered((jDependency) -> {
            // Appended in the order getDependencies yields, because forEachOrdered keeps stream
            // order.
            module.getDependencies().add(jDependency);
        });
        return module;
    }

    /**
     * Lists the installed package, keeps lines containing the name and prints columns two and
     * three joined. The installed repo column begins with '@', so output such as 2.1-4@base
     * returns 2.1-4. Output without '@' gives null, and if grep matches several lines only the
     * text before the first '@' is kept.
     */
    public String getModuleVersion(String module) {
        String version = null;
        try {
            String message = JShellUtil.executeCommand(new JCommand(String.format("yum list installed %1$s | grep %1$s | awk '{print $2$3}'",
                    module)));
            if (message != null && message.contains("@")) {
                version = message.split("@")[0];
            }
        } catch (IOException | InterruptedException ex) {
            // Sets the interrupt flag again so that callers further up can still see the
            // interruption; the method itself still returns normally.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // Failures whose message contains this yum text, which yum prints when no installed
            // package matches, are not logged. String.valueOf turns a null message into "null", so
            // contains cannot throw.
            if (!String.valueOf(ex.getLocalizedMessage()).contains("Error: Nenhum pacote correspondente a ser listado")) {
                LOGGER.error(ex.getLocalizedMessage(), ex);
            }
        }
        return version;
    }

    /**
     * Takes the second word of systemctl's 'Active:' line, such as active, inactive or failed.
     * Only output containing 'active' or 'failed' is returned, and 'inactive' passes too because
     * it contains 'active'. Anything else, such as empty output, gives null.
     */
    public String getModuleStatus(String module) {
        String status = null;
        try {
            String message = JShellUtil.executeCommand(new JCommand(String.format("systemctl status %1$s | grep 'Active:' | awk '{print $2}'",
                    module)));
            if (message != null && (message.contains("active") || message.contains("failed"))) {
                status = message;
            }
        } catch (IOException | InterruptedException ex) {
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            if (!String.valueOf(ex.getLocalizedMessage()).contains("Error: Nenhum pacote correspondente a ser listado")) {
                LOGGER.error(ex.getLocalizedMessage(), ex);
            }
        }
        return status;
    }

    /**
     * Prints the version column of yum list updates for the package. yum lists a package there
     * only when a newer build is available, so non-empty output is the candidate version and empty
     * or null output means none. The result depends on the metadata cache, which findAll and
     * update expire first.
     */
    public String getLastVersion(String module) {
        String version = null;
        try {
            String message = JShellUtil.executeCommand(new JCommand(String.format("yum list updates %1$s | grep %1$s | awk '{print $2}'",
                    module)));
            if (message != null && !message.isEmpty()) {
                version = message;
            }
        } catch (IOException | InterruptedException ex) {
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            if (!String.valueOf(ex.getLocalizedMessage()).contains("Error: Nenhum pacote correspondente a ser listado")) {
                LOGGER.error(ex.getLocalizedMessage(), ex);
            }
        }
        return version;
    }

    public ERepository getCurrentRepo() {
        ERepository type = null;
        try {
            String message = JShellUtil.executeCommand(new JCommand("grep '/etc/yum.repos.d/iphost.repo' -e '^baseurl=http:\\/\\/.*vendor\\.example\\/134\\/iphost\\-script\\/noarch\\/$'"));
            if (message != null && message.contains("rpm")) {
                int beginIndex = message.indexOf("://") + 3;
                int endIndex = message.indexOf(".");
                String sType = message.substring(beginIndex, endIndex);
                type = ERepository.getEnum(sType);
            }
        } catch (IOException | InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
        }
        return type;
    }

    @Async
    public CompletableFuture<JModule> install(String moduleName) {
        CompletableFuture<JModule> future = new CompletableFuture<>();
        EModule module = EModule.getEnum(moduleName);
        try {
            final List<JCommand> commandList = new ArrayList<>();

            switch (module) {
                case RECORDING:
                case GUESTCENTER:
                case VOICEMAIL:
                    installAsterisk();
                    break;
                case TODOHOTEL:
                    createDBTodo();
                    break;
                case PHONE_REPORT:
                    createDBLCDR();
                    break;
                default:
                    break;
            }

            module.getDependencies().forEach((dependency) -> {
                commandList.add(new JCommand(String.format("yum install -y %1$s", dependency.getName())));
            });
            commandList.add(new JCommand(String.format("yum install -y %1$s", module.getId())));
            for (JCommand command : commandList) {
                try {
                    JShellUtil.executeCommand(command);
                } catch (IOException | InterruptedException ex) {
                    // A failure whose message contains this cached package path is logged and the
                    // loop moves on. Any other failure is rethrown, which skips the remaining
                    // installs and completes the future exceptionally.
                    if (!ex.getLocalizedMessage().contains("/var/cache/yum/x86_64/7/mongodb-org-4.0/packages/mongodb-org-4.0.13-1.el7.x86_64.rpm")) {
                        throw ex;
                    }
                    LOGGER.error(ex.getLocalizedMessage(), ex);
                }
            }
            future.complete(getModule(module));
        } catch (IOException | InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
            future.completeExceptionally(ex);
        }
        return future;
    }

    /**
     * Expires yum's metadata first so that the installs see new versions; yum install -y on an
     * installed package upgrades it when a newer one is offered. Unlike install, the module
     * package goes before its dependencies, no setup chain runs, and the first failing command
     * stops the rest.
     */
    @Async
    public CompletableFuture<JModule> update(String moduleName) {
        CompletableFuture<JModule> future = new CompletableFuture<>();
        EModule module = EModule.getEnum(moduleName);
        try {
            final List<JCommand> commandList = new ArrayList<>();
            commandList.add(new JCommand("yum clean expire-cache"));
            commandList.add(new JCommand(String.format("yum install -y %1$s", module.getId())));
            module.getDependencies().forEach((dependency) -> {
                commandList.add(new JCommand(String.format("yum install -y %1$s", dependency.getName())));
            });
            for (JCommand command : commandList) {
                JShellUtil.executeCommand(command);
            }
            future.complete(getModule(module));
        } catch (IOException | InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
            future.completeExceptionally(ex);
        }
        return future;
    }

    /**
     * For the three Asterisk-based modules, the companion asterisk package is removed before the
     * module itself. Dependencies, the Asterisk build and any databases are left in place, and on
     * success getModule reports the module without version, status or lastVersion.
     */
    @Async
    public CompletableFuture<JModule> uninstall(String moduleName) {
        CompletableFuture<JModule> future = new CompletableFuture<>();
        EModule module = EModule.getEnum(moduleName);
        try {
            final List<JCommand> commandList = new ArrayList<>();
            switch (module) {
                case RECORDING:
                    commandList.add(new JCommand("yum remove -y recording-asterisk"));
                    break;
                case GUESTCENTER:
                    commandList.add(new JCommand("yum remove -y guestcenter-asterisk"));
                    break;
                case VOICEMAIL:
                    commandList.add(new JCommand("yum remove -y voicemail-asterisk"));
                    break;
                default:
                    break;
            }
            commandList.add(new JCommand(String.format("yum remove -y %1$s", module.getId())));
            for (JCommand command : commandList) {
                JShellUtil.executeCommand(command);
            }
            future.complete(getModule(module));
        } catch (IOException | InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
            future.completeExceptionally(ex);
        }
        return future;
    }

    /**
     * The first command is only a probe. The whole setup runs only when that probe throws; when it
     * returns, nothing else happens. Setup clears existing PostgreSQL packages, installs the
     * server, points psql, pg_restore and pg_dump at its binaries, starts and enables the service,
     * sets both passwords, and switches local authentication before a restart.
     */
    private void installPostgreSQL() throws IOException, InterruptedException {
        try {
            JShellUtil.executeCommand(new JCommand("yum list installed postgresql95 | grep postgresql95 | awk '{print $2$3}'"));
        } catch (IOException | InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
            try {
                removePostgresql();

                final List<JCommand> commandList = new ArrayList<>();
                commandList.add(new JCommand("yum remove pgdg-centos95 -y"));
                commandList.add(new JCommand("yum install postgresql95 postgresql95-server -y"));
                commandList.add(new JCommand("/usr/pgsql-9.5/bin/postgresql95-setup initdb"));
                commandList.add(new JCommand("mv /usr/bin/psql /usr/bin/psql-bk"));
                commandList.add(new JCommand("ln -s  /usr/pgsql-9.5/bin/psql /usr/bin/psql"));
                commandList.add(new JCommand("mv /usr/bin/pg_restore /usr/bin/pg_restore-bk"));
                commandList.add(new JCommand("ln -s  /usr/pgsql-9.5/bin/pg_restore /usr/bin/pg_restore"));
                commandList.add(new JCommand("mv /usr/bin/pg_dump /usr/bin/pg_dump-bk"));
                commandList.add(new JCommand("ln -s  /usr/pgsql-9.5/bin/pg_dump /usr/bin/pg_dump"));
                commandList.add(new JCommand("systemctl start postgresql-9.5"));
                commandList.add(new JCommand("systemctl enable postgresql-9.5"));
                // The password is handed over as environment variable PASSWORD and becomes psql
                // variable password, which :'password' inserts as a quoted SQL literal; it is not
                // written into the command string.
                commandList.add(new JCommand("echo \"ALTER USER postgres WITH PASSWORD :'password';\" | sudo -i -u postgres psql -U postgres -v password=\"$PASSWORD\"",
                        Collections.singletonMap("PASSWORD", this.postgresPassword)));
                commandList.add(new JCommand("echo \"CREATE USER appuser WITH PASSWORD :'password';\" | sudo -i -u postgres psql -U postgres -v password=\"$PASSWORD\"",
                        Collections.singletonMap("PASSWORD", this.appUserPassword)));
                // Replaces every 'ident' in pg_hba.conf with md5 so that logins use passwords; the
                // restart that follows makes PostgreSQL read the file again.
                commandList.add(new JCommand("sed -i 's/ident/md5/g' /var/lib/pgsql/9.5/data/pg_hba.conf"));
                commandList.add(new JCommand("systemctl restart postgresql-9.5"));

                for (JCommand command : commandList) {
                    try {
                        JShellUtil.executeCommand(command);
                    } catch (IOException | InterruptedException commandEx) {
                        // A failure whose message contains one of these texts is tolerated and the
                        // loop goes on; this covers the symlink notice printed by systemctl enable
                        // and messages about the appuser role, such as on a rerun. Any other
                        // failure aborts setup.
                        if (!commandEx.getLocalizedMessage().contains("aviso")
                                && !commandEx.getLocalizedMessage().contains("Ignorando.")
                                && !commandEx.getLocalizedMessage().contains("/etc/systemd/system/multi-user.target.wants/postgresql-9.5.service to /usr/lib/systemd/system/postgresql-9.5.service.")
                                && !commandEx.getLocalizedMessage().contains("Tentando outro espelho.")
                                && !commandEx.getLocalizedMessage().contains("role \"appuser\"")) {
                            throw commandEx;
                        }
                    }
                }
            } catch (IOException | InterruptedException setupEx) {
                // Removes the packages installed so far before the failure is rethrown to the
                // caller.
                removePostgresql();
                throw setupEx;
            }
        }
    }

    /**
     * Removes every package matching postgresql* and the two repository packages. Failures are
     * only logged, so callers never get an exception from here.
     */
    private void removePostgresql() {

        final List<JCommand> commandList = new ArrayList<>();
        commandList.add(new JCommand("yum remove postgresql* pgdg-redhat-repo pgdg-centos95 -y"));
        commandList.forEach((command) -> {
            try {
                JShellUtil.executeCommand(command);
            } catch (IOException | InterruptedException ex) {
                LOGGER.error(ex.getLocalizedMessage(), ex);
            }
        });
    }

    private void createDBTodo() throws IOException, InterruptedException {
        installPostgreSQL();
        String message = JShellUtil.executeCommand(new JCommand("sudo -i -u postgres psql \"user=postgres password=$PGPASSWORD host=localhost port=5432\" -lqt | cut -d \\| -f 1 | grep -w \"todohotel\"",
                Collections.singletonMap("PGPASSWORD", this.postgresPassword)));
        if (message == null || !message.contains("todohotel")) {
            final List<JCommand> commandList = new ArrayList<>();
            commandList.add(new JCommand("sudo -i -u postgres psql \"user=postgres password=$PGPASSWORD host=localhost port=5432\" -c \"CREATE DATABASE todohotel;\"",
                    Collections.singletonMap("PGPASSWORD", this.postgresPassword)));
            for (JCommand command : commandList) {
                JShellUtil.executeCommand(command);
            }
        }
    }

    /**
     * Same check-then-create sequence as createDBTodo, for the lcdr database.
     */
    private void createDBLCDR() throws IOException, InterruptedException {
        installPostgreSQL();
        String message = JShellUtil.executeCommand(new JCommand("sudo -i -u postgres psql \"user=postgres password=$PGPASSWORD host=localhost port=5432\" -lqt | cut -d \\| -f 1 | grep -w \"lcdr\"",
                Collections.singletonMap("PGPASSWORD", this.postgresPassword)));
        if (message == null || !message.contains("lcdr")) {
            final List<JCommand> commandList = new ArrayList<>();
            commandList.add(new JCommand("sudo -i -u postgres psql \"user=postgres password=$PGPASSWORD host=localhost port=5432\" -c \"CREATE DATABASE lcdr;\"",
                    Collections.singletonMap("PGPASSWORD", this.postgresPassword)));
            for (JCommand command : commandList) {
                JShellUtil.executeCommand(command);
            }
        }
    }

    /**
     * Builds Asterisk from source only when the output of systemctl is-active contains 'unknown';
     * any other state skips everything. The order is fixed: telephony package, source downloads
     * into /tmp, prerequisites, configure, menuselect options, make, install, samples and config.
     * After that come the SELinux config, enabling and restarting the service, and unloading
     * chan_sip.
     */
    private void installAsterisk() throws IOException, InterruptedException {
        try {
            String message = JShellUtil.executeCommand(new JCommand("systemctl is-active asterisk"));
            if (message != null && message.contains("unknown")) {
                final List<JCommand> commandList = new ArrayList<>();
                commandList.add(new JCommand(String.format("yum install -y %1$s", EDependency.TELEPHONY_MODULE.getName())));
                commandList.add(new JCommand("wget https://raw.githubusercontent.com/asterisk/third-party/master/jansson/2.12/jansson-2.12.tar.bz2",
                        Paths.get("/tmp")));
                commandList.add(new JCommand("wget https://raw.githubusercontent.com/asterisk/third-party/master/pjproject/2.8/pjproject-2.8.tar.bz2",
                        Paths.get("/tmp")));
                commandList.add(new JCommand("echo 'y' | sh ./contrib/scripts/install_prereq install",
                        Paths.get("/usr/src/asterisk-src")));
                commandList.add(new JCommand("echo 'y' | sh ./contrib/scripts/get_mp3_source.sh",
                        Paths.get("/usr/src/asterisk-src")));
                commandList.add(new JCommand("make clean",
                        Paths.get("/usr/src/asterisk-src")));
                commandList.add(new JCommand("echo 'y' | ./configure --with-jansson-bundled",
                        Paths.get("/usr/src/asterisk-src")));
                commandList.add(new JCommand("make menuselect.makeopts",
                        Paths.get("/usr/src/asterisk-src")));
                // Each menuselect call edits menuselect.makeopts, which the preceding make step
                // creates. These calls must come before make so that enabled MP3 and the disabled
                // AEL, PGSQL and chan_sip modules shape the build.
                commandList.add(new JCommand("menuselect/menuselect --enable FORMAT_MP3 menuselect.makeopts",
                        Paths.get("/usr/src/asterisk-src")));
                commandList.add(new JCommand("menuselect/menuselect --disable PBX_AEL menuselect.makeopts",
                        Paths.get("/usr/src/asterisk-src")));
                commandList.add(new JCommand("menuselect/menuselect --disable CEL_PGSQL menuselect.makeopts",
                        Paths.get("/usr/src/asterisk-src")));
                commandList.add(new JCommand("menuselect/menuselect --disable CDR_PGSQL menuselect.makeopts",
                        Paths.get("/usr/src/asterisk-src")));
                commandList.add(new JCommand("menuselect/menuselect --disable RES_CONFIG_PGSQL menuselect.makeopts",
                        Paths.get("/usr/src/asterisk-src")));
                commandList.add(new JCommand("menuselect/menuselect --disable CHAN_SIP menuselect.makeopts",
                        Paths.get("/usr/src/asterisk-src")));
                commandList.add(new JCommand("make",
                        Paths.get("/usr/src/asterisk-src")));
                commandList.add(new JCommand("make install",
                        Paths.get("/usr/src/asterisk-src")));
                commandList.add(new JCommand("make samples",
                        Paths.get("/usr/src/asterisk-src")));
                commandList.add(new JCommand("make config",
                        Paths.get("/usr/src/asterisk-src")));
                
                commandList.addAll(addSelinuxPermission());
                
                commandList.add(new JCommand("systemctl enable asterisk.service"));
                commandList.add(new JCommand("systemctl restart asterisk.service"));
                // Gives the restarted service time to come up before the remote console asks the
                // running Asterisk to unload chan_sip.so.
                commandList.add(new JCommand("sleep 10"));
                commandList.add(new JCommand("asterisk -rvx \"module unload chan_sip.so\""));
                for (JCommand command : commandList) {
                    try {
                        JShellUtil.executeCommand(command);
                    } catch (IOException | InterruptedException ex) {
                        // A failure whose message contains any of these texts is logged and the
                        // build goes on; any other failure stops the chain and is rethrown.
                        if (!ex.getLocalizedMessage().contains("https://raw.githubusercontent.com/asterisk")
                                && !ex.getLocalizedMessage().contains("No patches in /usr/src/asterisk-src/third-party")
                                && !ex.getLocalizedMessage().contains("irc2pc.c: In function ‘irc2pc_’")
                                && !ex.getLocalizedMessage().contains("redirecting to /sbin/chkconfig.")
                                && !ex.getLocalizedMessage().contains("Tentando outro espelho.")) {
                            throw ex;
                        }
                        LOGGER.error(ex.getLocalizedMessage(), ex);
                    }
                }
                // After a fresh Asterisk build, PostgreSQL is removed and then set up again
                // through installPostgreSQL.
                removePostgresql();
                installPostgreSQL();
            }
        } catch (IOException | InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
            throw ex;
        }
    }
    
    /**
     * Only builds the commands; nothing runs until installAsterisk executes them. The first
     * command deletes the file and each echo appends one line with >>, so this order rewrites the
     * config with SELINUX=disabled and SELINUXTYPE=targeted. SELinux reads this file at boot.
     */
    private List<JCommand> addSelinuxPermission() {
        List<JCommand> commandList = new ArrayList<>();
        
        commandList.add(new JCommand("rm -f /etc/selinux/config"));
        commandList.add(new JCommand("echo \"# This file controls the state of SELinux on the system.\" >> /etc/selinux/config"));
        commandList.add(new JCommand("echo \"# SELINUX= can take one of these three values:\" >> /etc/selinux/config"));
        commandList.add(new JCommand("echo \"#     enforcing - SELinux security policy is enforced.\" >> /etc/selinux/config"));
        commandList.add(new JCommand("echo \"#     permissive - SELinux prints warnings instead of enforcing.\" >> /etc/selinux/config"));
        commandList.add(new JCommand("echo \"#     disabled - No SELinux policy is loaded.\" >> /etc/selinux/config"));
        commandList.add(new JCommand("echo \"SELINUX=disabled\" >> /etc/selinux/config"));
        commandList.add(new JCommand("echo \"# SELINUXTYPE= can take one of three two values:\" >> /etc/selinux/config"));
        commandList.add(new JCommand("echo \"#     targeted - Targeted processes are protected,\" >> /etc/selinux/config"));
        commandList.add(new JCommand("echo \"#     minimum - Modification of targeted policy. Only selected processes are protected.\" >> /etc/selinux/config"));
        commandList.add(new JCommand("echo \"#     mls - Multi Level Security protection.\" >> /etc/selinux/config"));
        commandList.add(new JCommand("echo \"SELINUXTYPE=targeted\" >> /etc/selinux/config"));
        
        return commandList;
    }

    /**
     * Starts the module's systemd unit and completes with a fresh snapshot that shows the new
     * status. A null getService is formatted as the text null in the command.
     */
    @Async
    public CompletableFuture<JModule> start(String moduleName) {
        CompletableFuture<JModule> future = new CompletableFuture<>();
        EModule module = EModule.getEnum(moduleName);
        try {
            JCommand command = new JCommand(String.format("systemctl start %1$s", module.getService()));
            JShellUtil.executeCommand(command);
            future.complete(getModule(module));
        } catch (IOException | InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
            future.completeExceptionally(ex);
        }
        return future;
    }

    /**
     * Same flow as start, with systemctl restart; a failure completes the future exceptionally
     * instead of returning a snapshot.
     */
    @Async
    public CompletableFuture<JModule> restart(String moduleName) {
        CompletableFuture<JModule> future = new CompletableFuture<>();
        EModule module = EModule.getEnum(moduleName);
        try {
            JCommand command = new JCommand(String.format("systemctl restart %1$s", module.getService()));
            JShellUtil.executeCommand(command);
            future.complete(getModule(module));
        } catch (IOException | InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
            future.completeExceptionally(ex);
        }
        return future;
    }

    /**
     * Same flow as start, with systemctl stop; the returned status comes from getModuleStatus
     * after the stop.
     */
    @Async
    public CompletableFuture<JModule> stop(String moduleName) {
        CompletableFuture<JModule> future = new CompletableFuture<>();
        EModule module = EModule.getEnum(moduleName);
        try {
            JCommand command = new JCommand(String.format("systemctl stop %1$s", module.getService()));
            JShellUtil.executeCommand(command);
            future.complete(getModule(module));
        } catch (IOException | InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
            future.completeExceptionally(ex);
        }
        return future;
    }

    /**
     * ERepository.valueOf needs the exact constant name and throws IllegalArgumentException before
     * the try for any other text, so no future is returned. The repository's setup script is
     * downloaded with curl and piped to bash under sudo -E, which keeps the caller's environment.
     * The future completes with the repository's getName value, not the input.
     */
    @Async
    public CompletableFuture<String> saveServerType(String serverType) {
        CompletableFuture<String> future = new CompletableFuture<>();
        ERepository repo = ERepository.valueOf(serverType);
        try {
            JShellUtil.executeCommand(new JCommand(String.format("curl -sL %1$s | sudo -E bash -", repo.getUrl())));
            future.complete(repo.getName());
        } catch (IOException | InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
            future.completeExceptionally(ex);
        }
        return future;
    }

}
