/*
 * A download task that also carries a rich message's display type, page address and extra resource
 * addresses.
 */
package cn.jpush.android.data;

import java.util.ArrayList;

public class RichPushEntity extends DownloadTask {
    private static final long serialVersionUID = 1L;

    public int showType;
    public String showUrl;
    public ArrayList<String> resourceUrls;
}
