/*
 * Starts the Spring Boot application with scheduling enabled, so the timed methods of the
 * scheduler component run after startup.
 */
package com.norvavel;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class TomSpiderBootApplication {

	public static void main(String[] args) {
		SpringApplication.run(TomSpiderBootApplication.class, args);
	}
}
