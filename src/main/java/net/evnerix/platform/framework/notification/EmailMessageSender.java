/*
 * Sends a notice as an SMTP email through one fixed server account. sendMessage resolves both
 * receiver and sender to addresses with getReceiverEmail. When the sender has no address, it uses
 * the server user as the From address, then hands off to the static sendEmail, which builds and
 * sends a MultiPartEmail. Delivery failures of type EmailException come back as ResponseData with
 * code 2 instead of being thrown.
 */
package net.evnerix.platform.framework.notification;

import com.centit.support.security.SecurityOptUtils;

import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.dictionary.CodeRepositoryUtil;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送邮件通知类
 */
public class EmailMessageSender implements MessageSender {
    private static final Logger logger = LoggerFactory.getLogger(EmailMessageSender.class);

    private final String emailServerHost;
    private final int emailServerPort;
    private final String emailServerUser;
    private final String emailServerPwd;

    /**
     * The user name and password pass through SecurityOptUtils.decodeSecurityString once, at
     * construction. Host and port are used exactly as given.
     */
    public EmailMessageSender(String serverHost, int serverPort, String serverUser, String serverPwd) {
        this.emailServerHost = serverHost;
        this.emailServerPort = serverPort;
        this.emailServerUser = SecurityOptUtils.decodeSecurityString(serverUser);
        this.emailServerPwd = SecurityOptUtils.decodeSecurityString(serverPwd);
    }

    public String getReceiverEmail(String topUnit, String receiver) {
        String userEmail = receiver;
        // 判断是否是邮箱地址
        if (receiver.indexOf('@') > 0) {
            userEmail = receiver;
        } else {
            // 根据用户名获取用户邮箱
            UserInfo userinfo = CodeRepositoryUtil.getUserInfoByCode(topUnit, receiver);
            if (userinfo == null) {
                return null;
            }
            userEmail = userinfo.getEmailId();
        }
        return userEmail;
    }

    @Override
    public ResponseData sendMessage(String sender, String receiver, NoticeMessage message) {
        String currentTopUnit = message.getTopUnit();

        String receiverEmail = getReceiverEmail(currentTopUnit, receiver);
        // A null sender skips the lookup. A null or blank result falls back to the authenticated
        // server user as the From address.
        String sendEmail = sender == null ? null : getReceiverEmail(currentTopUnit, sender);
        if (StringUtils.isBlank(sendEmail)) {
            sendEmail = emailServerUser;
        }
        // The receiver check comes after sender resolution, and it returns code 2 without
        // contacting the mail server.
        if (StringUtils.isBlank(receiverEmail)) {
            return ResponseData.makeErrorMessage(2, "该用户没有设置注册邮箱");
        }

        try {
            sendEmail(emailServerHost, emailServerPort, emailServerUser, emailServerPwd,
                receiverEmail, sendEmail, message.getMsgSubject(), message.getMsgContent());
            return ResponseData.successResponse;
        } catch (EmailException e) {
            logger.error(e.getMessage(), e);
            return ResponseData.makeErrorMessage(2, e.getMessage());
        }
    }

    /**
     * 发送邮件
     *
     * @param mailTo      邮件收件人
     * @param msgSubject  邮件主题
     * @param msgContent  邮件内容，以</html>结尾时按HTML发送，否则按纯文本发送
     */
    public static void sendEmail(String serverHost, int serverPort, String serverUser, String serverPwd,
                                 final String mailTo, String mailFrom, String msgSubject, String msgContent)
        throws EmailException {
        MultiPartEmail multiMail = new MultiPartEmail();
        //连接所用邮件服务器的主机名和端口
        multiMail.setHostName(serverHost);
        multiMail.setSmtpPort(serverPort);
        //用户验证、用户名和密码
        multiMail.setAuthentication(serverUser, serverPwd);

        multiMail.setFrom(mailFrom);

        //收件人、邮件主题
        multiMail.addTo(mailTo);
        multiMail.setCharset("utf-8");
        multiMail.setSubject(msgSubject);
        //以</html>结尾的内容按HTML发送，其他按纯文本发送
        msgContent = msgContent.trim();
        // Only all-lowercase or all-uppercase closing tags match, so content ending in </Html> is
        // sent as plain text.
        if (msgContent.endsWith("</html>") || msgContent.endsWith("</HTML>")) {
            multiMail.addPart(msgContent, "text/html;charset=utf-8");
        } else {
            multiMail.setContent(msgContent, "text/plain;charset=utf-8");
        }
        multiMail.send();
    }

}
