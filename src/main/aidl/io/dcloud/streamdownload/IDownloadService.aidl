package io.dcloud.streamdownload;

interface IDownloadService {
    void addSimpleFileTask(String url, int priority, String path, String flag);
    void scheduleAppTask(String appid, String launchType, String from);
    void addWgtFileTask(String appid, String url, int priority, String flag);
    void removeAppTask(String appid);
    void downloadPages(String appid);
    void commitPointData0(String appid, int type, int value, String extraQuery);
}
