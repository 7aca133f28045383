/*
 * Carries the arguments of a file upload request as plain fields: the file name and size, the
 * target folder, hashes of the whole file and of its first 128K, a pick code, and the sign key and
 * computed sign value exchanged with the server. It holds no logic, and every member is a field or
 * an accessor.
 */
package com.gardatra.feign;

public class Pan115UploadParam {
    /**
     * 文件名，如 test.jpg
     */
    String file_name;
    /**
     * 文件大小，如 125328
     */
    long file_size;

    /**
     * 上传到哪个目录
     */
    String target;
    /**
     * 文件 sha1 值
     */
    String fileid;
    /**
     * 文件前 128K 的 sha1 值
     */
    String preid;
    /**
     * 提取码
     */
    String pick_code;
    String topupload;

    /**
     * 需要计算的 sign_check 值，格式为 start-end
     */
    String sign_key;

    /**
     * 计算得出的签名值
     */
    String sign_val;

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    /**
     * file_size is a long so that files larger than 2,147,483,647 bytes (the int limit, just under
     * 2 GiB) fit without overflow.
     */
    public long getFile_size() {
        return file_size;
    }

    public void setFile_size(long file_size) {
        this.file_size = file_size;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getFileid() {
        return fileid;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    public String getPreid() {
        return preid;
    }

    public void setPreid(String preid) {
        this.preid = preid;
    }

    public String getPick_code() {
        return pick_code;
    }

    public void setPick_code(String pick_code) {
        this.pick_code = pick_code;
    }

    public String getTopupload() {
        return topupload;
    }

    public void setTopupload(String topupload) {
        this.topupload = topupload;
    }

    public String getSign_key() {
        return sign_key;
    }

    public void setSign_key(String sign_key) {
        this.sign_key = sign_key;
    }

    public String getSign_val() {
        return sign_val;
    }

    public void setSign_val(String sign_val) {
        this.sign_val = sign_val;
    }
}
