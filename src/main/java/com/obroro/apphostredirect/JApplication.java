/*
 * Starts the Spring Boot application with asynchronous execution enabled, so methods marked async
 * run on a separate thread.
 */
package com.obroro.apphostredirect;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

@SpringBootApplication
@EnableAsync
public class JApplication {

    public static void main(String[] args) {
        SpringApplication.run(JApplication.class, args);
    }
}
