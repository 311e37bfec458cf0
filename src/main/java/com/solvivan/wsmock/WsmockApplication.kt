/*
 * Starts the Spring Boot application with scheduling enabled, after setting java.library.path to a
 * local native-library folder.
 */
package com.solvivan.wsmock

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.scheduling.annotation.EnableScheduling

@SpringBootApplication
@EnableScheduling
class WsmockApplication

fun main(args: Array<String>) {
    System.setProperty("java.library.path", "D:\\PRO_INST\\Anaconda\\Lib\\site-packages\\gdal\\bin")
    runApplication<WsmockApplication>(*args)
}
