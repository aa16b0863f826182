/*
 * Application subclass that supplies the HSS library's startup settings. It enables auto-deleting
 * expired offline licences, pausing downloads while playing and automatic save location, and it
 * allows one download at a time. It also provides a security handler and trace callbacks for init
 * success or failure. getLicense returns null.
 */
package com.pelberix.keyos.player;

import com.cytavex.hss.HSSApplication;
import com.cytavex.hss.HSSParams;
import com.cytavex.hss.handlers.HSSSecurityHandler;
import com.pelberix.android.util.MassiveUtil;

public class VideoPlayerApplication extends HSSApplication
{

    @Override
    public HSSParams getHSSParams() {
        HSSParams params = new HSSParams();
        //activate auto-delete expired downloaded offline licenses
        params.autoDeleteExpired = true;
        //pauses downloads when playing another stream
        params.pauseDownloadsWhenPlaying = true;
        params.autoSelectSaveLocation = true;
        //limit simultaneous downloads to 1
        params.maxSimultaneousDownloads = 1;
        return params;

    }

    @Override
    public HSSSecurityHandler getHSSSecurityHandler() {
        // initialize receives this application before getInstance is read.
        SampleHSSSecurityHandler.initialize(this);
        return SampleHSSSecurityHandler.getInstance();
    }

    @Override
    public void onHSSInitialized() {
        MassiveUtil.trace("onHSSInitialized");
    }

    @Override
    public byte[] getLicense() {
        return null;
    }

    @Override
    public void onHSSInitializeFailed(int reason) {
        MassiveUtil.trace("could not initialize because of reason " + reason);
    }

}
