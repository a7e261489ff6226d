/*
 * Boots the Spring application after a directly constructed FileService reads storageLocation.txt,
 * writing a default root path on first use.
 */
package com.quarorex.backend;

import com.quarorex.backend.services.FileService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class BackendApplication {

	public static void main(String[] args) {
		FileService fs = new FileService();
		fs.initStorageLocation();
		SpringApplication.run(BackendApplication.class, args);
	}

}
