/*
 * Sends form-encoded POST requests, uploads files and downloads files with resume support, all
 * against API hosts listed in BaseApplication.IP_API. The two post methods share the static ipnode
 * cursor: they try each host in turn and keep the index of the one that answered, so the next call
 * starts there. upload names a file from its MD5, size and image dimensions, and resumes from the
 * length the server already holds. doBreakpointResumeDownload reads the expected length back from
 * that name to skip finished downloads. It also sends a Range header to continue a partial local
 * file, and urlToFile and IOUtil build on it to fill a local cache.
 */
package me.ixvera.chatbase.utils;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Globals;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * HTTP访问工具类
 */
public class HttpUtil {
    /**
     * Result codes returned by doBreakpointResumeDownload and checked by urlToFile and
     * IOUtil.getStreamFromNetwork.
     */
    static final public int OK = 0;
    static final public int NET_ERROR = 2;
    private final static String TAG = "HttpUtil";
    /**
     * Host used by getApiURL and by the upload URLs; it is set once from the first IP_API entry
     * and is not moved by the ipnode rotation in post.
     */
    public static String ip_api = BaseApplication.IP_API[0];
    public static String getApiURL(String url) {

        return "http://" + ip_api +"/mask/" + url;
    }

    /**
     * Shared cursor into IP_API for post and post_Location; it is left on the host that last
     * connected, so later calls try that host first.
     */
    private static int ipnode = 0;

    /**
     * post方式访问http,如果指定了Token的话，将自动加入到参数中.
     * 
     * @param xurl
     * @param param
     * @return
     * @throws IOException
     */
    public static String post(String xurl, String param) throws IOException {
        // Delegates with join_token true, so the token is added whenever it is set and the URL is
        // not a "notlogin" one.
        return post(xurl, param, true);
    }

    /**
     * post方式访问http
     * 
     * @param xurl
     * @param param
     * @param join_token
     *            如果token不为空，是否需要自动加入参数
     * @return
     * @throws IOException
     */
    public static String post(String xurl, String param, boolean join_token)
            throws IOException {

        // The token is skipped for URLs containing "notlogin", when no token is held, or when the
        // caller opts out; it is appended with "&" when parameters already exist.
        if (xurl.indexOf("notlogin") < 0 && Globals.token != null && join_token) {
            if (param != null && param.length() > 0)
                param += "&token=" + Globals.token;
            else
                param = "token=" + Globals.token;
        }
        // appid is added only when the parameters don't already contain it; a null param becomes
        // "appid=..." here, so param is non-null from this point on.
        if (param == null || param.indexOf("appid") < 0) {
            if (param != null && param.length() > 0)
                param += "& appid=" + BaseApplication.APP_ID;
            else
                param = "appid=" + BaseApplication.APP_ID;
        }
        // Removing every space turns the "& appid=" join above into "&appid=", and it also removes
        // spaces from caller-supplied values.
        param = param.replace(" ", "");

        // When NetUtil.networkCheck() returns false, the method fails at once without touching any
        // host.
        if (!NetUtil.networkCheck()) {
            Log.e(TAG, "网络连接不可用。");
            throw new IOException("网络不可用");
        }
        HttpURLConnection conn = null;
        URL u = null;
        // Wraps the cursor back into range. For example, with 3 hosts and ipnode 4, ipnode becomes
        // 1 and ix is 1, so the loop runs ipnode 1..6 and tries hosts 1,2,0,1,2,0: every host
        // twice.
        ipnode = ipnode % BaseApplication.IP_API.length;
        int ix = ipnode;
        // 依次尝试各个服务器节点，失败后等待再试
        for (; ipnode < BaseApplication.IP_API.length * 2 + ix; ipnode++) {

            try {

                if (!xurl.startsWith("http://"))
                    u = new URL("http://"
                            + BaseApplication.IP_API[ipnode
                                    % BaseApplication.IP_API.length] + "/mask/"
                            + xurl);
                else
                    u = new URL(xurl);
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("Accept-Encoding", "gzip");
                conn.setUseCaches(false);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                // Only opening the connection is retried. The break leaves ipnode on the working
                // host, and failures in the write or read below are not retried.
                conn.connect();

                break;
            } catch (IOException e) {
                Log.e(TAG, "网络请求失败：http://"
                        + BaseApplication.IP_API[ipnode
                                % BaseApplication.IP_API.length] + "/mask/"
                        + xurl);
                try {
                    // Waits two seconds after each failed host before moving to the next one.
                    Thread.sleep(2000);
                } catch (Exception ex) {

                }
            }
        }

        // The body is written only when the parameters are longer than one character.
        if (param != null && param.length() > 1) {
            OutputStream out = conn.getOutputStream();
            out.write(param.getBytes());
            out.flush();
            out.close();
        }

        try {
            InputStream is = null;
            String coding = conn.getContentEncoding();
            // Gzip was requested via Accept-Encoding, so a gzip-encoded reply is unwrapped before
            // it is read as text.
            if (coding != null && coding.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(conn.getInputStream());
            } else {
                is = (conn.getInputStream());
            }

            // readInputStreams reads to end of stream and closes it.
            String res = IOUtil.readInputStreams(is);

            conn.disconnect();
            Log.d(TAG, u.toString() + "    ==>\n" + res);
            return res;
        } catch (Exception e) {
            Log.e(TAG, u.toString());
            e.printStackTrace();
            conn.disconnect();
            // Any failure while reading the reply is reported as an IOException, after the
            // connection has been released.
            throw new IOException("解释出错了");
        }
    }

    /**
     * 上传地理位置，只发送请求，不读取返回结果。
     * 
     * @param xurl
     * @param param
     * @throws IOException
     */
    public static void post_Location(String xurl, String param)
            throws IOException {

        // Uses the same network check and host rotation as post. It does not add a token or appid
        // and does not read the reply body.
        if (!NetUtil.networkCheck()) {
            Log.e(TAG, "网络连接不可用。");
            throw new IOException("网络不可用");
        }
        HttpURLConnection conn = null;
        URL u = null;

        ipnode = ipnode % BaseApplication.IP_API.length;
        int ix = ipnode;
        for (; ipnode < BaseApplication.IP_API.length * 2 + ix; ipnode++) {
            try {
                if (!xurl.startsWith("http://"))
                    u = new URL("http://"
                            + BaseApplication.IP_API[ipnode
                                    % BaseApplication.IP_API.length] + "/mask/"
                            + xurl);
                else
                    u = new URL(xurl);
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("Accept-Encoding", "gzip");
                conn.setUseCaches(false);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.connect();

                break;
            } catch (IOException e) {
                Log.e(TAG, "网络请求失败：http://"
                        + BaseApplication.IP_API[ipnode
                                % BaseApplication.IP_API.length] + "/mask/"
                        + xurl + "?" + param);
                try {
                    Thread.sleep(2000);
                } catch (Exception ex) {

                }
            }
        }

        // The parameters are written as the request body; the log line above shows them as a query
        // string only to make the URL readable.
        if (param != null && param.length() > 1) {
            OutputStream out = conn.getOutputStream();
            out.write(param.getBytes());
            out.flush();
            out.close();
        }
        // 读取响应码，请求（连同缓存的参数）才会真正发出
        conn.getResponseCode();
        // The response code has already been read, so the exchange is complete before the
        // connection is closed.
        conn.disconnect();

    }

    /**
     * 使用HttpClient上传图片
     * 
     * @param url
     *            进行上传的位置
     * @param fname
     *            上传的时候的参数名称fname=file
     * @param file
     *            上传的文件
     * @return
     */
    public static int uploadByHttpClient(String url, String fname, File file) {
        // A new client is created per call and its connection manager is shut down on every exit
        // path.
        HttpClient httpclient = new DefaultHttpClient();
        try {
            httpclient.getParams().setParameter(
                    "http.protocol.version", HttpVersion.HTTP_1_1);

            // The target is always built with getApiURL, so url must be a path relative to
            // "/mask/".
            String reqUrl = HttpUtil.getApiURL(url);
            HttpPost httppost = new HttpPost(reqUrl);

            MultipartEntity mpEntity = new MultipartEntity(); // 文件传输
            ContentBody cbFile = new FileBody(file, "image/jpeg");
            mpEntity.addPart(fname, cbFile);
            // The token travels as a multipart field, not as a query parameter, and is left out
            // for "notlogin" URLs.
            if (url.indexOf("notlogin") < 0 && Globals.token != null) {
                mpEntity.addPart("token", new StringBody(Globals.token));
            }
            httppost.setEntity(mpEntity);
            Log.d("UpLoadUrl", getApiURL(url));

            HttpResponse response;
            response = httpclient.execute(httppost);
            HttpEntity resEntity = response.getEntity();
            if (resEntity != null) {
                // The reply body is only logged; callers get the HTTP status code. Any exception,
                // including a failed request, makes the method return -1.
                Log.i(TAG, reqUrl + "==>\n" + EntityUtils.toString(resEntity));
                resEntity.consumeContent();
            } else {
                Log.e(TAG, "没有返回结果." + reqUrl);
            }
            httpclient.getConnectionManager().shutdown();

            int statusCode = response.getStatusLine().getStatusCode();
            httpclient.getConnectionManager().shutdown();
            return statusCode;
        } catch (Exception e) {
            e.printStackTrace();
            httpclient.getConnectionManager().shutdown();
            return -1;
        }
    }

    /**
     * 上传文件 上传文件名(md5) = MD5Util.getFileMD5String(file).
     * 
     * @param file
     * @param pu
     * @param w
     * @param h
     * @return
     * @throws IOException
     */
    public static String upload(File file, ProgressUpdater pu, int w, int h)
            throws IOException {
        // An empty extParam lets the overload below ask the server how much of the file it already
        // has.
        return upload(file, pu, w, h, "");
    }

    /**
     * 上传文件 上传文件名(md5) = MD5Util.getFileMD5String(file).
     * 
     * @param file
     * @param pu
     * @param w
     * @param h
     * @param extParam
     *            其余的参数，以&开始
     * @return
     * @throws IOException
     */
    public static String upload(File file, ProgressUpdater pu, int w, int h,
            String extParam) throws IOException {
        String urlstr = null;
        if (file.exists()) {
             // When no size is given for a ".jpg", only the image bounds are decoded, without
             // loading pixels, to fill w and h; if decoding fails, the zeros stay in the name.
             if (w == 0 && h == 0 && file.getName().endsWith(".jpg")) {
                 try
                 {
                 BitmapFactory.Options options = new BitmapFactory.Options();
                 options.inJustDecodeBounds = true;
                 BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                  h = options.outHeight;
                  w = options.outWidth;
                 }catch(Exception e)
                 {
                     e.printStackTrace();
                 }
             }
            String md5 = MD5Util.getFileMD5String(file); //文件MD5
            String ext = file.getName();                 //文件扩展名
            int idx = ext.lastIndexOf(".");
            if (idx > 0)
                ext = ext.substring(idx);
            else
                ext = "";
            // The name is md5[0..3]/md5[3..6]/length_wxh_md5[6..] + ext. For example, a 2048-byte
            // 640x480 ".jpg" whose digest starts "abcdef" gives "abc/def/2048_640x480_<rest>.jpg".
            // The leading length is what doBreakpointResumeDownload compares against.
            String fileName = md5.substring(0, 3) + "/"
                    + md5.substring(3, 6) + "/" + file.length() + "_" + w + "x"
                    + h + "_" + md5.substring(6) + ext;  //文件ID
            urlstr = "http://" + ip_api + "/upload/"            //文件上传的URL
                    + fileName;
            Log.i(TAG, "文件上传:" + urlstr + ";==>" + file.getAbsolutePath() + ";" + file.length());
            // The resume offset is queried only when extParam is empty; otherwise serverLen stays
            // 0 and the whole file is sent.
            long serverLen = 0;
            if (extParam == null || extParam.length() == 0)
                serverLen = getServerFileSize(urlstr);

            // If the server already holds at least file.length() bytes, nothing is sent and the
            // URL built above is returned as is.
            if (serverLen < file.length()) {
                HttpURLConnection hc = null;
                RandomAccessFile raf = new RandomAccessFile(file, "r");
                // The file pointer starts at the server's length, and the same value goes to the
                // server as "start", so both sides agree where the bytes belong.
                if (serverLen > 0)
                    raf.seek(serverLen);
                try {
                    // The upload endpoint receives the offset, the storage name (as "md5"), the
                    // token and any extra parameters starting with "&".
                    URL url = new URL(getApiURL("upload") + "?start="
                            + serverLen + "&md5=" + fileName + "&token="
                            + Globals.token + extParam);
                    hc = (HttpURLConnection) url.openConnection();
                    hc.setRequestMethod("POST");
                    hc.setConnectTimeout(60 * 1000);
                    hc.setReadTimeout(60 * 1000);
                    hc.setDoInput(true);
                    hc.setDoOutput(true);
                    hc.setUseCaches(false);
                    hc.setInstanceFollowRedirects(true);

                    DataOutputStream out = new DataOutputStream(
                            hc.getOutputStream());

                    byte[] buffer = new byte[4096];
                    int nRead = 0;
                    long nStart = serverLen;

                    int oldPercent = 0;
                    long fileLen = file.length();
                    // Sends 4096-byte chunks until the offset reaches the file length. nRead is
                    // assumed positive; reaching end of file early would make the loop spin.
                    while (nStart < file.length()) {
                        nRead = raf.read(buffer);
                        nStart += nRead;
                        out.write(buffer, 0, nRead);
                        // Logs only when the offset lands exactly on a multiple of 40960, i.e.
                        // every ten full buffers.
                        if (nStart % (4096 * 10) == 0) {
                            Log.i(TAG, "position:" + nStart + "/"
                                    + file.length());
                        }
                        if (pu != null) {
                            // Progress is the whole-file percentage, including any part already on
                            // the server. For example, resuming at 4096 of 8192 bytes reports 100
                            // after the next chunk. The callback fires only when the integer value
                            // changes.
                            int percent = (int) (nStart * 1f * 100f / fileLen);
                            if (oldPercent != percent) {
                                oldPercent = percent;
                                pu.downloadProgressUpdate(oldPercent);
                            }
                        }
                    }
                    out.flush();
                    out.close();
                    int rc = hc.getResponseCode();
                    // Any status other than 200 is thrown as an IOException, after the finally
                    // block has closed the file and the connection.
                    if (rc != HttpURLConnection.HTTP_OK) {
                        throw new IOException("文件上传失败:" + rc + ";" + urlstr);
                    } else {
                        // Only uploads with extra parameters read the reply. A reply longer than
                        // 10 characters with an "x" after its first character is taken as an
                        // existing file's storage name and replaces the returned URL.
                        if (extParam != null && extParam.length() > 1) {
                            String res = IOUtil.readInputStreams(hc.getInputStream());
                            //替换掉ID,文件已存在的情况下。
                            if (res != null && res.length() > 10 && res.indexOf("x") > 0)
                            {
                                String newurl = "http://" + ip_api + "/upload/"
                                        + res;
                                Log.i(TAG, "文件已成功上传.重写文件URL:" + urlstr + "==>" + newurl);
                                urlstr = newurl;
                            }
                        }
                            

                            Log.i(TAG, "upload oked." + LangUtil.fmtSize(file.length()));
                    }
                } finally {
                    raf.close();
                    if (hc != null)
                        hc.disconnect();
                }
            } else {
                Log.i(TAG, "文件已成功上传." + file.getAbsolutePath());
            }

        }
        // Returns null when the file does not exist, otherwise the "/upload/" URL under which the
        // file is stored.
        return urlstr;
    }

    /**
     * 检查服务器文件的大小
     * 
     * @param urlstr
     * @return
     */
    public static long getServerFileSize(String urlstr) {

        // Sends a plain GET and reads Content-Length from the reply headers. It returns 0 for
        // status 400 and above, for a missing header and for any exception, so callers treat these
        // cases as "nothing stored yet".
        URL url;
        int nFileLength = 0;
        HttpURLConnection httpConnection = null;

        try {
            url = new URL(urlstr);
            httpConnection = (HttpURLConnection) url
                    .openConnection();
            httpConnection.setRequestProperty("User-Agent", "NetFox");
            int responseCode = httpConnection.getResponseCode();
            if (responseCode >= 400) {
                return 0;
            }
            String sHeader;
            // Walks header keys from index 1 until getHeaderFieldKey returns null, comparing names
            // case-insensitively to find the length.
            for (int i = 1;; i++) {
                sHeader = httpConnection.getHeaderFieldKey(i);
                if (sHeader != null) {
                    if (sHeader.toLowerCase(Locale.getDefault()).equals(
                            "content-length")) {
                        // The value is parsed as an int, so a length beyond the int range raises
                        // an exception and the method returns 0.
                        nFileLength = Integer.parseInt(httpConnection
                                .getHeaderField(sHeader));
                        break;
                    }
                } else
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpConnection != null)
                httpConnection.disconnect();
        }
        Log.i(TAG, "检查服务器文件长度为:" + nFileLength + ";" + urlstr);
        return nFileLength;

    }

    /**
     * 使用get方式访问http
     * 
     * @param url
     * @return
     * @throws IOException
     */
    public final static String get(String url) throws IOException {
        // The reply is decoded as gzip only when Content-Encoding says so. The status code is not
        // checked, so an error page's body is returned like any other reply.
        HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeader("Accept-Encoding", "gzip");
        HttpResponse response = client.execute(httpGet);

        InputStream is = null;

        Header ce = response.getFirstHeader("Content-Encoding");
        if (ce != null && ce.getValue().equalsIgnoreCase("gzip")) {
            is = new GZIPInputStream(response.getEntity().getContent());
        } else {
            is = response.getEntity().getContent();
        }
        String res = IOUtil.readInputStreams(is);
        client.getConnectionManager().shutdown();
        return res;
    }

    /**
     * 断点下载
     * 
     * 
     * @param downUrl
     *            下载地址
     * @param tempFile
     *            保存下载保存的临时文件
     * @param updater
     *            下载进度回调，传入null表示不进行回调
     * @return 下载成功，返回：HttpUtil.OK;失败返回HttpUtil.NET_ERROR
     * @throws IOException
     */
    public static int doBreakpointResumeDownload(String downUrl, File tempFile,
            ProgressUpdater updater) throws IOException {

        // 文件名中以"_"前的部分为文件长度，与本地文件相同则无需下载
        if (tempFile.exists()) {
            // Takes the last path segment and the digits before its first "_". For example,
            // ".../abc/def/2048_640x480_x.jpg" yields 2048. If the local file is already 2048
            // bytes, OK is returned without any network access.
            int idx = downUrl.lastIndexOf("/");
            String x = downUrl.substring(idx + 1);
            idx = x.indexOf("_");
            if (idx > 0) {
                long lenx = 0;
                x = x.substring(0, idx);
                // Non-numeric prefixes leave lenx at 0, which still matches an empty local file.
                if (LangUtil.isNum(x))
                    lenx = Long.parseLong(x);
                if (lenx == tempFile.length())
                    return HttpUtil.OK;
            }
        }

        Log.v(TAG, "进行断点续传下载，地址：" + downUrl + "|文件：" + tempFile.getAbsolutePath());
        int errCode = HttpUtil.OK; // 返回值：使用HttpUtil.OK和HttpUtil.NET_ERROR
        if (!NetUtil.networkCheck()) {
            // 若当前网络不可用
            Log.v(TAG, "没有可用网络连接，下载失败！");
            errCode = HttpUtil.NET_ERROR;
        } else {
            // 若当前网络可用
            HttpClient httpclient = new DefaultHttpClient(); // 新建一个HttpClient
            HttpGet httpGet = new HttpGet(downUrl); // 新建一个GET
            HttpResponse response;
            // 设置分段下载的头信息
            long breakPoint = 0;
            // An existing local file's length becomes the resume point, so a partial file left by
            // a failed run is continued rather than restarted.
            if (tempFile.exists() && tempFile.isFile()) {
                // 若文件存在
                breakPoint = tempFile.length();

                Log.v(TAG, "从上次中断位置开始下载：" + tempFile.toString() + ",断点：" + breakPoint);
            }
            httpGet.addHeader("RANGE", "bytes=" + breakPoint + "-"); // 设置头信息"RANGE"
            // Range 头域可以请求实体的一个或者多个子范围。例如，
            // 表示头500个字节：bytes=0-499
            // 表示第二个500字节：bytes=500-999
            // 表示最后500个字节：bytes=-500
            // 表示500字节以后的范围：bytes=500-

            // /====发送请求
            try {
                response = httpclient.execute(httpGet);
            } catch (ClientProtocolException e3) {
                e3.printStackTrace();
                httpclient.getConnectionManager().shutdown();
                return NET_ERROR;
            } catch (IOException e3) {
                e3.printStackTrace();
                httpclient.getConnectionManager().shutdown();
                return NET_ERROR;
            }
            int rcode = response.getStatusLine().getStatusCode();
            // 206 means the server honoured the Range and the body continues from breakPoint.
            if (rcode != HttpStatus.SC_PARTIAL_CONTENT) {
                // SC_PARTIAL_CONTENT = 206
                Log.v(TAG, "下载失败，返回码不是206["
                        + response.getStatusLine().getStatusCode() + "]");
                
                // A 200 means the full file is being sent, so writing restarts at offset 0; any
                // other status ends the download with NET_ERROR.
                if (rcode  == HttpStatus.SC_OK) {
                    breakPoint = 0;
                } else {
                    httpclient.getConnectionManager().shutdown();
                    return NET_ERROR;
                }
            }

            HttpEntity entity = response.getEntity(); // 获取返回的数据
            // Total size is the remaining length plus what is already on disk. For example, 1000
            // local bytes and a 3000-byte partial body give 4000, so progress is reported against
            // the whole file.
            long total = entity.getContentLength() + breakPoint;
            InputStream is = entity.getContent(); // 获取返回的文件
            if (!tempFile.exists()) {
                // Missing parent directories are created before the file, because RandomAccessFile
                // will not create them.
                if (!tempFile.getParentFile().exists()) {
                    tempFile.getParentFile().mkdirs();
                }
                tempFile.createNewFile(); // 创建文件
            }
            byte[] buffer = new byte[1024]; // 缓冲区
            int len = -1; // 计数器
            RandomAccessFile oSavedFile = new RandomAccessFile(tempFile, "rw");
            // 这里的参数"rw"表示，除了读文件之外，还可以使用seek方式改写文件。

            oSavedFile.seek(breakPoint); // 跨过已经下载的部分，便于断点续传
            try {
                len = is.read(buffer); // 读取返回文件的字节
                int oldPercent = 0;
                // The read for the next chunk happens before progress is computed, but breakPoint
                // already counts the bytes just written, so progress reflects the data on disk.
                while (len != -1) {
                    oSavedFile.write(buffer, 0, len); // 写指定长度的字节
                    breakPoint += len;
                    // len指有效的字节数
                    len = is.read(buffer);
                    if (updater != null) {
                        int percent = (int) (breakPoint * 1f * 100f / total);
                        if (oldPercent != percent) {
                            oldPercent = percent;
                            updater.downloadProgressUpdate(oldPercent);
                        }
                    }
                }
            } catch (IOException e2) {
                // 下载过程中出异常，保存当前位置，等待下次下载
                e2.printStackTrace();
                Log.v(TAG, "下载失败，从流中读取字节时候异常,保存下载文件位置，等待下次下载");
                // The bytes written so far stay in the file, so the next call's Range request
                // continues from them; the finally block still closes both streams and the client.
                return HttpUtil.NET_ERROR;
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    oSavedFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                httpclient.getConnectionManager().shutdown();
            }
        }
        // Without a network, the method returns NET_ERROR without creating or changing the file.
        return errCode;
    }
    
    /**
     * Progress callback for upload and doBreakpointResumeDownload. It receives a whole-number
     * percent and is called on the transferring thread, only when that number changes.
     */
    public interface ProgressUpdater {
        public void downloadProgressUpdate(int percent);
    }
    /**
     * 将文件URL转为File对象，如果指定是http地址的话，将自动进行下载操作，
     * 
     * @param url
     *            例如：http://127.0.0.1/upload/test.jpg(进行断点续传文件下载)
     * @param down
     *            如果是HTTP，是否立即下载
     * @return 对应的本地缓存文件
     * @throws IOException
     */
    public static File urlToFile(String url, boolean down) throws IOException {
        File cacheFile;
        if (url.startsWith("http://")) {
            // The extension is what follows the last "." after any query is removed; for example,
            // ".../x.png?v=1" gives "png". An empty result falls back to "jpg".
            String ext = url.replaceAll("[?][^?]*", "").replaceAll(".*[.]", "");
            if (ext == null || ext.trim().length() == 0) {
                ext = "jpg";
            }
            // The cache name is the URL's hashCode plus the extension, so the same URL always maps
            // to the same cache file.
            cacheFile = BaseApplication.getCacheFile(url.hashCode() + "." + ext);
            if (cacheFile.exists() && cacheFile.length() == 0) {
                // 文件为0的话，删除重新下载。
                cacheFile.delete();
            }
            // With down false, the returned cache file may not exist yet. A failed download
            // deletes the partial file, so the next call starts from zero instead of resuming.
            if (!cacheFile.exists() && down) {
                if (doBreakpointResumeDownload(url, cacheFile, null) != OK)
                    cacheFile.delete(); // 下载失败，删除不完整的文件，下次重新下载
                Log.i("BaseApplication", url + "==>" + cacheFile.getAbsolutePath());
            }
        } else {
            cacheFile = new File(url);
        }

        return cacheFile;

    }
}
