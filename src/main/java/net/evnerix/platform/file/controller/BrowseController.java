package net.evnerix.platform.file.controller;

import com.centit.support.common.ObjectException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.evnerix.platform.file.po.FileInfo;
import net.evnerix.platform.file.service.FileManager;
import net.evnerix.platform.file.service.FileStore;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.controller.BaseController;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * @apiDefine downloadFileResponse
 * @apiSuccess (Http Response) Binary 返回文件流, 通常是兼容浏览器预览的文件流
 */

@Controller
@RequestMapping(value = "/file/browse")
@Tag(name = "文件下载", description = "文件下载")
public class BrowseController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(BrowseController.class);

    @Autowired
    private FileManager fileManager;

    @Autowired
    protected FileStore fileStore;


    /**
     * Splits on '/', skips to the first segment equal to browse, then takes the next segment as
     * the library code, the last segment as the file name and every segment in between as a
     * folder; e.g. /file/browse/lib1/a/b/x.pdf gives (lib1, [a, b], x.pdf), while
     * /file/browse/lib1 gives null.
     */
    public static ImmutableTriple<String,List<String>,String> splitFileUri(String uri){
        String[] uriPieces = uri.split("/");
        int i=0;
        int n = uriPieces.length;
        while (i<n && !"browse".equals(uriPieces[i]))
            i++;
        i++;
        // Needs at least a library segment and a file segment after browse; this also returns null
        // when browse is absent, since i then ends past n.
        if(i>=(n-1))
            return null;
        // Plus signs are escaped first so URLDecoder keeps them as a literal '+' instead of
        // turning them into spaces.
        String libCode = URLDecoder.decode(uriPieces[i].replace("+", "%2B"), StandardCharsets.UTF_8);
        i++;
        List<String> path = new ArrayList<>();
        while (i<(n-1)){
            path.add(URLDecoder.decode(uriPieces[i].replace("+", "%2B"), StandardCharsets.UTF_8));
            i++;
        }
        return new ImmutableTriple<>(libCode, path, URLDecoder.decode(uriPieces[n-1].replace("+", "%2B"), StandardCharsets.UTF_8));
    }

    /**
     * 根据文件路径预览文件，/file/browse/{libraryId}/{path}/{...subPath}/{filename.ext}
     */
    @RequestMapping(value = "/**", method = RequestMethod.GET)
    @Operation( summary = "根据文件路径预览文件，/file/browse/{libraryId}/{path}/{...subPath}/{filename.ext}")
    public void previewLastVersionFile(HttpServletRequest request, HttpServletResponse response) {
        response.setHeader("Cache-Control", "private, max-age=3600");
        String uri = request.getRequestURI();
        ImmutableTriple<String,List<String>,String> t = splitFileUri(uri);
        if(t==null)
            throw new ObjectException(404, I18nSupport.getMessage("error.604.file_info_not_found"));

        FileInfo fileInfo = fileManager.getLastVersionFileByPath(
            t.getLeft(),
            t.getMiddle(), //List<String> folders,
            t.getRight()); //String fileName
        if (null == fileInfo)
            throw new ObjectException(404, I18nSupport.getMessage("error.604.file_info_not_found"));

        DownloadController.viewFileInBrowser(fileManager, fileStore, fileInfo, request, response);
    }
}
