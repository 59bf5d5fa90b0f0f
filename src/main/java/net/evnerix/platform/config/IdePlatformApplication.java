package net.evnerix.platform.config;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

/**
 * ide platform 平台系统服务的启动类
 */
@SpringBootApplication
@ComponentScan(basePackages = "net.evnerix.platform")
public class IdePlatformApplication {
    /**
     * ComponentScan widens scanning to all of net.evnerix.platform, not just this config package.
     */
    public static void main(String[] args) {
        SpringApplication.run(IdePlatformApplication.class, args);
    }

}
