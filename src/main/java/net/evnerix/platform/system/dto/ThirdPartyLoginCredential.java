/*
 * Holds a platform code and third-party user info in final fields set by the constructor. There
 * are no setters, so the pair is only read afterwards.
 */
package net.evnerix.platform.system.dto;

public class ThirdPartyLoginCredential {

    private final String platform;
    private final ThirdUserInfoDto thirdUserInfo;

    public ThirdPartyLoginCredential(String platform, ThirdUserInfoDto thirdUserInfo) {
        this.platform = platform;
        this.thirdUserInfo = thirdUserInfo;
    }

    public String getPlatform() {
        return platform;
    }

    public ThirdUserInfoDto getThirdUserInfo() {
        return thirdUserInfo;
    }
}
