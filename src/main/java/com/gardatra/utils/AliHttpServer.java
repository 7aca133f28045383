/*
 * Runs a small HTTP server on the loopback interface that turns drive files into local /download
 * and /play URLs, then answers each request by looking up the real drive link and either
 * redirecting to it with 302 or streaming the bytes through with an XOR transform. The server
 * lives in a static field, so every instance shares one server and start only creates it once.
 * proxy and proxyDownload build URLs from getPort, which is 0 until start succeeds. The handlers
 * run on a cached thread pool, read BaseViewModel.userRecord and pan115Api, and write
 * MpvRunUtils.nowPlayItem.
 */
package com.gardatra.utils;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.gardatra.AppStore;
import com.gardatra.entity.DefinitionVo;
import com.gardatra.entity.FileItem;
import com.gardatra.entity.HistoryRecord;
import com.gardatra.feign.AliOpenApiUtils;
import com.gardatra.feign.HistoryService;
import com.gardatra.view.BaseViewModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.log4j.Logger;

public class AliHttpServer {
    private final static Logger logger = Logger.getLogger("snail");
    /**
     * Shared by all instances; null means start has not yet created a server.
     */
    private static HttpServer httpServer ;

    /**
     * Each construction calls start, but a second instance reuses the server already held in the
     * static field.
     */
    public AliHttpServer() {
        start();
    }

    /**
     * Reads the bound port from the server's address; returns 0 when no server exists, so URLs
     * built before a successful start point at port 0.
     */
    public int getPort(){
        if(null!=httpServer){
            return httpServer.getAddress().getPort();
        }
        return 0;
    }

    /**
     * Builds the URL that the /download handler parses; for drive id "115" it adds pick_code,
     * because that branch looks the link up by pick code instead of fetching file info.
     */
    public String proxyDownload(FileItem fileItem){
        if("115".equalsIgnoreCase(fileItem.getDrive_id())){
            return "http://127.0.0.1:"+getPort()+"/download?drive_id="+fileItem.getDrive_id()+"&file_id="+fileItem.getFile_id()+"&pick_code="+fileItem.getPickCode();
        }
        return "http://127.0.0.1:"+getPort()+"/download?drive_id="+fileItem.getDrive_id()+"&file_id="+fileItem.getFile_id();
    }

    public String proxy(FileItem fileItem,String definition){
        if("115".equalsIgnoreCase(fileItem.getDrive_id())){
            return "http://127.0.0.1:"+getPort()+"/play?drive_id="+fileItem.getDrive_id()+"&file_id="+fileItem.getFile_id()+"&duration="+fileItem.getDuration()+"&pick_code="+fileItem.getPickCode()+"&pid="+fileItem.getParent_file_id()+"&d="+definition;
        }
        return "http://127.0.0.1:"+getPort()+"/play?drive_id="+fileItem.getDrive_id()+"&file_id="+fileItem.getFile_id()+"&d="+definition;
    }

    /**
     * Logs the exception and sends a bodiless 500 only while getResponseCode is still -1, meaning
     * no headers have gone out; once streaming has started the status can no longer change, so the
     * caller's finally just closes the exchange.
     */
    private static void replyError(HttpExchange httpExchange, Exception e) {
        logger.error(e.getLocalizedMessage(), e);
        if (httpExchange.getResponseCode() == -1) {
            try {
                httpExchange.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The early return makes repeated calls do nothing; if an exception occurs after create,
     * httpServer stays set, so later calls also return without starting it.
     */
    public void start() {
        try {
            // 创建socket服务，并指定自动分配本机可用的端口
            if(null!=httpServer) {
                return;
            }
            // Binding to the loopback address keeps the server reachable from local processes
            // only; a backlog of 0 asks for the system default.
            httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // A cached pool gives each request its own thread, so a long streamed response does
            // not hold up other requests.
            httpServer.setExecutor(Executors.newCachedThreadPool());
            httpServer.createContext("/download", httpExchange -> {
                InputStream aliInputStream = null;
                try {
                    String query = httpExchange.getRequestURI().getQuery();
                    // With no query string no status is sent, and the finally block just closes
                    // the exchange.
                    if(StringUtils.isNotEmpty(query)){
                        String drive_id = StringUtils.getUrlParamWithKey(query,"drive_id");
                        String file_id = StringUtils.getUrlParamWithKey(query,"file_id");
                        String pick_code = StringUtils.getUrlParamWithKey(query,"pick_code");
                        // Drops everything from the first "@" on, e.g. "f1@2" becomes "f1".
                        if(file_id.contains("@")){
                            file_id = file_id.substring(0,file_id.indexOf("@"));
                        }
                        if("115".equalsIgnoreCase(drive_id)){
                            // The client's User-Agent is passed on to getDownloadUrl, with a
                            // missing header replaced by "".
                            String fromUserAgent = httpExchange.getRequestHeaders().getFirst("User-Agent");
                            if(fromUserAgent==null){
                                fromUserAgent = "";
                            }
                            JSONObject fileObj = BaseViewModel.pan115Api.getDownloadUrl(BaseViewModel.userRecord.getOpen_access_token(),fromUserAgent,pick_code);
                            // The expected shape is {state, data: {<file_id>: {url: {url}}}}; if
                            // any level is missing nothing is sent, and if "state" is absent the
                            // null Boolean fails to unbox and the outer catch answers 500.
                            if(null!=fileObj&&fileObj.getBoolean("state")){
                                JSONObject dataObj = fileObj.getJSONObject("data");
                                if(null!=dataObj&&dataObj.containsKey(file_id)){
                                    JSONObject resultObj = dataObj.getJSONObject(file_id);
                                    if(null!=resultObj&&resultObj.containsKey("url")){
                                        String download_url = resultObj.getJSONObject("url").getString("url");
                                        httpExchange.getResponseHeaders().set("Location", download_url);
                                        // A length of 0 tells HttpServer the body length is
                                        // unknown; no body is written, and closing the exchange
                                        // ends the reply.
                                        httpExchange.sendResponseHeaders(302, 0);
                                    }
                                }
                            }
                        } else {
                            JSONObject fileObj = AliOpenApiUtils.getFileInfo(drive_id,file_id);
                            if(fileObj!=null){
                                FileItem fileItem = BaseViewModel.initFileItem(fileObj);
                                String description = fileItem.getDescription();
                                // The mode comes from the description prefix: empty gives 0,
                                // "woniuEncrypt1" gives 1, "woniuEncrypt2" gives 2, and any other
                                // text gives 0.
                                int encryption_mode = 0;
                                if(StringUtils.isEmpty(description)){
                                    encryption_mode=0;
                                }else if(description.startsWith("woniuEncrypt1")){
                                    encryption_mode=1;
                                }else if(description.startsWith("woniuEncrypt2")){
                                    encryption_mode=2;
                                }
                                String download_url = AliOpenApiUtils.getAliDownloadUrl(fileItem.getDrive_id(),fileItem.getFile_id());
                                // Files in mode 1 or 2 must pass through this server so their
                                // bytes can be transformed; mode 0 files are redirected to the
                                // drive URL.
                                if(encryption_mode>0){
                                    Response response = null;
                                    try {
                                        Request.Builder requestBuilder = new Request.Builder();
                                        Headers headers = httpExchange.getRequestHeaders();
                                        String range = "";
                                        // Copies the first value of each client header except
                                        // Host, which OkHttp derives from the target URL, and
                                        // Range, which is rebuilt below.
                                        if(!headers.isEmpty()){
                                            for (String key : headers.keySet()) {
                                                if("Range".equalsIgnoreCase(key)){
                                                    range = headers.getFirst("Range");
                                                }
                                                if(!"host".equalsIgnoreCase(key) && !"Range".equalsIgnoreCase(key)){
                                                    requestBuilder.addHeader(key, headers.getFirst(key));
                                                }
                                            }
                                        }
                                        // Completes the range against the file size, e.g. with
                                        // size 1000, "bytes=100-" becomes "bytes=100-999" and a
                                        // missing header becomes "bytes=0-999"; a range with an
                                        // end is passed on unchanged.
                                        if(StringUtils.isNotEmpty(range)){
                                            if(range.endsWith("-")){
                                                range += (fileItem.getSize()-1);
                                            }
                                        } else {
                                            range = "bytes=0-"+(fileItem.getSize()-1);
                                        }
                                        requestBuilder.addHeader("Range", range);

                                        Request request = requestBuilder.url(download_url).build();
                                        OkHttpClient okHttpClient = new OkHttpClient();
                                        response = okHttpClient.newCall(request).execute();
                                        // Copies the network response headers with set, so a
                                        // header with several values keeps only the one that get
                                        // returns.
                                        okhttp3.Headers resHeaders = response.networkResponse().headers();
                                        if(resHeaders.size()>0){
                                            for (String key: resHeaders.names()){
                                                httpExchange.getResponseHeaders().set(key, resHeaders.get(key));
                                            }
                                        }
                                        // Forwards the upstream status, such as 206 for a partial
                                        // range, and the upstream body length, so the client sees
                                        // the same status and length it would get from the drive.
                                        httpExchange.sendResponseHeaders(response.code(), response.body().contentLength());
                                        aliInputStream = response.body().byteStream();
                                        int len = 0;
                                        byte[] buffer = new byte[8192];
                                        // Reads up to 8192 bytes at a time, writes the first len
                                        // bytes of the transformed buffer, and flushes after each
                                        // chunk so the client receives data as it arrives; mode 1
                                        // uses AppStore.gardatraEncBytes and mode 2 uses the hash
                                        // of the user id.
                                        while ((len =  aliInputStream.read(buffer)) != -1) {
                                            if(encryption_mode == 1){
                                                httpExchange.getResponseBody().write(FileUtil.xorBytes(buffer,AppStore.gardatraEncBytes),0,len);
                                            } else if(encryption_mode == 2){
                                                httpExchange.getResponseBody().write(FileUtil.xorBytes(buffer,BaseViewModel.userRecord.getUser_id().hashCode()),0,len);
                                            } else {
                                                httpExchange.getResponseBody().write(buffer, 0, len);
                                            }
                                            httpExchange.getResponseBody().flush();
                                        }

                                    } catch (Exception e) {
                                        replyError(httpExchange, e);
                                    }finally {
                                        // Closing the OkHttp response releases its connection,
                                        // whether the copy finished or failed.
                                        if(null!=response){
                                            try {
                                                response.close();
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                } else {
                                    // Mode 0 files get a redirect; the completed range is sent as
                                    // a response header next to Location.
                                    String range = httpExchange.getRequestHeaders().getFirst("Range");
                                    if(StringUtils.isNotEmpty(range)){
                                        if(range.endsWith("-")){
                                            range += (fileItem.getSize()-1);
                                        }
                                    } else {
                                        range = "bytes=0-"+(fileItem.getSize()-1);
                                    }
                                    httpExchange.getResponseHeaders().set("Range", range);
                                    httpExchange.getResponseHeaders().set("Location", download_url);
                                    httpExchange.sendResponseHeaders(302, 0);
                                }
                            }
                        }
                    }
                } catch (Exception e){
                    replyError(httpExchange, e);
                } finally {
                    // Runs on every path, including those that sent nothing, so each exchange is
                    // closed exactly here or earlier.
                    if(null!=aliInputStream){
                        try {
                            aliInputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if(httpExchange!=null){
                        httpExchange.close();
                    }
                }
            });


            // Works like /download but also records playback: it raises the history position,
            // updates MpvRunUtils.nowPlayItem, and for drives other than "115" picks the target by
            // the definition in d.
            httpServer.createContext("/play", httpExchange -> {
                InputStream aliInputStream = null;
                Response response = null;
                try {
                    String query = httpExchange.getRequestURI().getQuery();
                    if(StringUtils.isNotEmpty(query)){
                        String drive_id = StringUtils.getUrlParamWithKey(query,"drive_id");
                        String file_id = StringUtils.getUrlParamWithKey(query,"file_id");
                        String definition = StringUtils.getUrlParamWithKey(query,"d");
                        String pick_code = StringUtils.getUrlParamWithKey(query,"pick_code");
                        String pid = StringUtils.getUrlParamWithKey(query,"pid");
                        String duration = StringUtils.getUrlParamWithKey(query,"duration");
                        if("115".equalsIgnoreCase(drive_id)){
                            String fromUserAgent = httpExchange.getRequestHeaders().getFirst("User-Agent");
                            if(fromUserAgent==null){
                                fromUserAgent = "";
                            }
                            JSONObject fileObj = BaseViewModel.pan115Api.getDownloadUrl(BaseViewModel.userRecord.getOpen_access_token(),fromUserAgent,pick_code);
                            if(null!=fileObj&&fileObj.getBoolean("state")){
                                JSONObject dataObj = fileObj.getJSONObject("data");
                                if(null!=dataObj&&dataObj.containsKey(file_id)){
                                    JSONObject resultObj = dataObj.getJSONObject(file_id);
                                    if(null!=resultObj&&resultObj.containsKey("url")){
                                        // file_size from the lookup becomes the item size, because
                                        // this branch never calls getFileInfo.
                                        long fileSize = resultObj.getLong("file_size");
                                        String download_url = resultObj.getJSONObject("url").getString("url");
                                        // The FileItem is assembled from query values and the
                                        // lookup result; pid and duration come from the URL that
                                        // proxy built, and duration is parsed with 0 as the
                                        // fallback argument.
                                        FileItem fileItem = new FileItem();
                                        fileItem.setDrive_id(drive_id);
                                        fileItem.setFile_id(file_id);
                                        fileItem.setPickCode(pick_code);
                                        fileItem.setSize(fileSize);
                                        fileItem.setType("file");
                                        fileItem.setParent_file_id(pid);
                                        fileItem.setDuration(StringUtils.strToLong(duration,0));
                                        fileItem.setCategory(StringUtils.getCategoryByName(resultObj.getString("file_name")));
                                        fileItem.setName(resultObj.getString("file_name"));
                                        // If the item has a history record whose elapsed is under
                                        // 5, it is raised to 5 and saved, e.g. 2 becomes 5 while
                                        // 30 is left alone.
                                        HistoryRecord historyRecord = fileItem.getHistoryRecord();
                                        if(null!=historyRecord&&historyRecord.getElapsed()< 5L){
                                            historyRecord.setElapsed(5L);
                                            HistoryService.updatePlayHistory(historyRecord,true);
                                        }
                                        try{
                                            // The current item is replaced, and subtitle loading
                                            // reset, only when the file id changes, so repeated
                                            // requests for the same file keep subtitle state; any
                                            // exception here is swallowed so the redirect still
                                            // goes out.
                                            if(MpvRunUtils.nowPlayItem==null||!MpvRunUtils.nowPlayItem.getFile_id().equalsIgnoreCase(fileItem.getFile_id())){
                                                MpvRunUtils.nowPlayItem = fileItem;
                                                MpvRunUtils.hasLoadSubtitle.set(false);
                                            }
                                        }catch (Exception e){}
                                        httpExchange.getResponseHeaders().set("Location", download_url);
                                        httpExchange.sendResponseHeaders(302, 0);
                                    }
                                }
                            }
                        } else {
                            JSONObject fileObj = AliOpenApiUtils.getFileInfo(drive_id,file_id);
                            if(fileObj!=null){
                                FileItem fileItem = BaseViewModel.initFileItem(fileObj);
                                HistoryRecord historyRecord = fileItem.getHistoryRecord();
                                if(null!=historyRecord&&historyRecord.getElapsed()< 5L){
                                    historyRecord.setElapsed(5L);
                                    HistoryService.updatePlayHistory(historyRecord,true);
                                }
                                // DefinitionVo supplies the definition-to-URL map and the fallback
                                // getNowPlayUrl used below.
                                DefinitionVo definitionVo = new DefinitionVo(fileItem);
                                try{
                                    if(MpvRunUtils.nowPlayItem==null||!MpvRunUtils.nowPlayItem.getFile_id().equalsIgnoreCase(fileItem.getFile_id())){
                                        MpvRunUtils.nowPlayItem = fileItem;
                                        MpvRunUtils.hasLoadSubtitle.set(false);
                                    }
                                }catch (Exception e){}
                                // && binds tighter than ||, so this branch runs when d is "原画", or
                                // when the description starts with "woniuEncrypt" whatever d is;
                                // in both cases the URL is the map entry for "原画".
                                if(definition.equals("原画") || StringUtils.isNotEmpty(fileItem.getDescription()) && fileItem.getDescription().startsWith("woniuEncrypt")){
                                    String description = fileItem.getDescription();
                                    int encryption_mode = 0;
                                    if(StringUtils.isEmpty(description)){
                                        encryption_mode=0;
                                    }else if(description.startsWith("woniuEncrypt1")){
                                        encryption_mode=1;
                                    }else if(description.startsWith("woniuEncrypt2")){
                                        encryption_mode=2;
                                    }
                                    String download_url = definitionVo.getDefinitionMap().get("原画");
                                    // Streams and transforms the body the same way as in
                                    // /download, using the Range completion, header copying and
                                    // XOR modes.
                                    if(encryption_mode>0){
                                        Request.Builder requestBuilder = new Request.Builder();
                                        Headers headers = httpExchange.getRequestHeaders();
                                        String range = "";
                                        if(!headers.isEmpty()){
                                            for (String key : headers.keySet()) {
                                                if("Range".equalsIgnoreCase(key)){
                                                    range = headers.getFirst("Range");
                                                }
                                                if(!"host".equalsIgnoreCase(key) && !"Range".equalsIgnoreCase(key)){
                                                    requestBuilder.addHeader(key, headers.getFirst(key));
                                                }
                                            }
                                        }
                                        if(StringUtils.isNotEmpty(range)){
                                            if(range.endsWith("-")){
                                                range += (fileItem.getSize()-1);
                                            }
                                        } else {
                                            range = "bytes=0-"+(fileItem.getSize()-1);
                                        }
                                        requestBuilder.addHeader("Range", range);

                                        Request request = requestBuilder.url(download_url).build();
                                        OkHttpClient okHttpClient = new OkHttpClient();
                                        response = okHttpClient.newCall(request).execute();
                                        okhttp3.Headers resHeaders = response.networkResponse().headers();
                                        if(resHeaders.size()>0){
                                            for (String key: resHeaders.names()){
                                                httpExchange.getResponseHeaders().set(key, resHeaders.get(key));
                                            }
                                        }
                                        httpExchange.sendResponseHeaders(response.code(), response.body().contentLength());
                                        aliInputStream = response.body().byteStream();
                                        int len = 0;
                                        byte[] buffer = new byte[8192];
                                        while ((len =  aliInputStream.read(buffer)) != -1) {
                                            if(encryption_mode == 1){
                                                httpExchange.getResponseBody().write(FileUtil.xorBytes(buffer,AppStore.gardatraEncBytes),0,len);
                                            } else if(encryption_mode == 2){
                                                httpExchange.getResponseBody().write(FileUtil.xorBytes(buffer,BaseViewModel.userRecord.getUser_id().hashCode()),0,len);
                                            } else {
                                                httpExchange.getResponseBody().write(buffer, 0, len);
                                            }
                                            httpExchange.getResponseBody().flush();
                                        }
                                        // Closes the stream and exchange as soon as the copy ends;
                                        // the finally block repeats these closes and also closes
                                        // the OkHttp response.
                                        aliInputStream.close();
                                        httpExchange.close();
                                    } else {
                                        // Mode 0 with the "原画" definition redirects to that URL
                                        // and sends the completed range as in /download.
                                        String range = httpExchange.getRequestHeaders().getFirst("Range");
                                        if(StringUtils.isNotEmpty(range)){
                                            if(range.endsWith("-")){
                                                range += (fileItem.getSize()-1);
                                            }
                                        } else {
                                            range = "bytes=0-"+(fileItem.getSize()-1);
                                        }
                                        httpExchange.getResponseHeaders().set("Range", range);
                                        httpExchange.getResponseHeaders().set("Location", download_url);
                                        httpExchange.sendResponseHeaders(302, 0);
                                    }
                                } else {
                                    // Any other definition redirects to its entry in the map when
                                    // present, and otherwise to getNowPlayUrl.
                                    if(definitionVo.getDefinitionMap().containsKey(definition)){
                                        httpExchange.getResponseHeaders().set("Location", definitionVo.getDefinitionMap().get(definition));
                                    } else {
                                        httpExchange.getResponseHeaders().set("Location", definitionVo.getNowPlayUrl());
                                    }
                                    httpExchange.sendResponseHeaders(302, 0);
                                }
                            }
                        }
                    }
                } catch (Exception e){
                    replyError(httpExchange, e);
                } finally {
                    // Closes the stream, the OkHttp response and the exchange on every path; close
                    // errors are ignored.
                    if(null!=aliInputStream){
                        try {
                            aliInputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if(null!=response){
                        try {
                            response.close();
                        } catch (Exception e) {
                        }
                    }
                    if(httpExchange!=null){
                        httpExchange.close();
                    }
                }
            });
            // Both contexts are registered before start, so no request arrives while a path is
            // still unhandled.
            httpServer.start();
        } catch (Exception e) {
            // Failures are only logged, so httpServer may stay null and getPort then returns 0.
            logger.error(e.getLocalizedMessage(), e);
        }
    }
}
