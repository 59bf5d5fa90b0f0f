/*
 * Gives FTP nodes a logged-in client and path building based on an FTP data-service resource.
 * getFtp connects to the host and port from the resource URL and logs in with the resource's
 * credentials. mergeFileName joins the URL's root path with a folder and a file name. Subclasses
 * get the metadata cache injected for finding resources.
 */
package net.evnerix.platform.dde.engine.bizopt.file;

import java.io.IOException;
import java.net.URI;

import net.evnerix.platform.resource.po.DataService;
import net.evnerix.platform.resource.service.MetaDataCache;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * FTP 节点的公共部分：FTP 资源的地址为 ftp://主机:端口/根目录，登录用资源的用户名和密码
 */
public abstract class FtpOperationUtil {

    /**
     * Injection applies to concrete subclasses that are Spring beans; the abstract class itself
     * isn't one.
     */
    @Autowired
    protected MetaDataCache metaDataCache;

    /** 登录后的客户端：被动模式、二进制传输 */
    protected FTPClient getFtp(DataService ftpService) throws IOException {
        URI uri = URI.create(ftpService.getDatabaseUrl());
        FTPClient ftpClient = new FTPClient();
        // With no port in the URL, getPort returns -1, so the standard FTP port is used.
        ftpClient.connect(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : FTP.DEFAULT_PORT);
        // Both the connect reply and the login must succeed. Otherwise the connection is closed
        // and an exception carrying the server's reply is thrown, so callers never get a half-open
        // client.
        if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())
            || !ftpClient.login(ftpService.getUsername(), ftpService.getPassword())) {
            String reply = ftpClient.getReplyString();
            ftpClient.disconnect();
            throw new IOException("FTP login failed: " + reply);
        }
        // Passive mode makes the client open the data connections, and binary type keeps file
        // bytes from line-ending conversion.
        ftpClient.enterLocalPassiveMode();
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        // The caller owns the returned client and must log out and disconnect it.
        return ftpClient;
    }

    /** 资源的根目录、filePath 和文件名连成的路径 */
    public static String mergeFileName(DataService ftpService, String filePath, String fileName) {
        // A URL with no path gives an empty root, and the final path then starts with "/".
        String root = StringUtils.defaultString(URI.create(ftpService.getDatabaseUrl()).getPath());
        // Slashes are trimmed on each side of the joins, so root "/data/" with filePath "/in/2/"
        // and name "x.csv" gives "/data/in/2/x.csv".
        StringBuilder path = new StringBuilder(StringUtils.removeEnd(root, "/"));
        // A blank filePath adds no folder, giving "/data/x.csv".
        if (StringUtils.isNotBlank(filePath)) {
            path.append('/').append(StringUtils.strip(filePath, "/"));
        }
        // The file name is added unchanged; a slash inside it becomes part of the path.
        return path.append('/').append(fileName).toString();
    }
}
