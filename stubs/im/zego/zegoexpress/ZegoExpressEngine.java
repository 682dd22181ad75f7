// Stand-in for the ZEGO Express SDK (an RTC service, not served here): a plain stand-in in
// which the engines of this process meet in rooms kept in memory. No sound or picture travels;
// room and stream events reach the other engines of the room on the main thread.
package im.zego.zegoexpress;

import android.os.Handler;
import android.os.Looper;

import im.zego.zegoexpress.callback.IZegoEventHandler;
import im.zego.zegoexpress.callback.IZegoRoomLoginCallback;
import im.zego.zegoexpress.constants.ZegoRoomState;
import im.zego.zegoexpress.constants.ZegoUpdateType;
import im.zego.zegoexpress.entity.ZegoCanvas;
import im.zego.zegoexpress.entity.ZegoEngineProfile;
import im.zego.zegoexpress.entity.ZegoRoomConfig;
import im.zego.zegoexpress.entity.ZegoStream;
import im.zego.zegoexpress.entity.ZegoUser;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZegoExpressEngine {

    private static final Map<String, List<ZegoExpressEngine>> SALAS = new HashMap<>();
    private static final Handler PRINCIPAL = new Handler(Looper.getMainLooper());

    private final IZegoEventHandler eventos;
    private String sala;
    private ZegoUser usuario;
    private String stream;

    private ZegoExpressEngine(IZegoEventHandler eventos) {
        this.eventos = eventos;
    }

    public static ZegoExpressEngine createEngine(ZegoEngineProfile profile, IZegoEventHandler eventHandler) {
        // The profile is ignored, so appID and appSign are never checked, as the SDK checks them.
        return new ZegoExpressEngine(eventHandler);
    }

    /** Joins the room; the streams already published there are reported ADD. */
    public void loginRoom(String roomID, ZegoUser user, ZegoRoomConfig config, IZegoRoomLoginCallback callback) {
        ArrayList<ZegoStream> publicados = new ArrayList<>();
        synchronized (SALAS) {
            List<ZegoExpressEngine> motores = SALAS.computeIfAbsent(roomID, k -> new ArrayList<>());
            for (ZegoExpressEngine otro : motores) {
                if (otro.stream != null) publicados.add(new ZegoStream(otro.usuario, otro.stream));
            }
            motores.add(this);
        }
        sala = roomID;
        usuario = user;
        PRINCIPAL.post(() -> {
            // Login always reports error code 0 and the config's token is ignored, where the SDK
            // reports failures with a nonzero code.
            callback.onRoomLoginResult(0, new JSONObject());
            eventos.onRoomStateUpdate(roomID, ZegoRoomState.CONNECTED, 0, new JSONObject());
            if (!publicados.isEmpty()) {
                eventos.onRoomStreamUpdate(roomID, ZegoUpdateType.ADD, publicados, new JSONObject());
            }
        });
    }

    public void logoutRoom(String roomID) {
        if (sala == null || !sala.equals(roomID)) return;
        stopPublishingStream();
        synchronized (SALAS) { SALAS.get(roomID).remove(this); }
        sala = null;
        PRINCIPAL.post(() -> eventos.onRoomStateUpdate(roomID, ZegoRoomState.DISCONNECTED, 0, new JSONObject()));
    }

    public void startPublishingStream(String streamID) {
        if (sala == null || streamID.equals(stream)) return;
        stream = streamID;
        avisarALaSala(ZegoUpdateType.ADD, new ZegoStream(usuario, streamID));
    }

    public void stopPublishingStream() {
        if (stream == null) return;
        avisarALaSala(ZegoUpdateType.DELETE, new ZegoStream(usuario, stream));
        stream = null;
    }

    private void avisarALaSala(ZegoUpdateType tipo, ZegoStream s) {
        String roomID = sala;
        List<ZegoExpressEngine> otros;
        synchronized (SALAS) { otros = new ArrayList<>(SALAS.get(roomID)); }
        otros.remove(this);
        for (ZegoExpressEngine otro : otros) {
            ArrayList<ZegoStream> lista = new ArrayList<>();
            lista.add(s);
            PRINCIPAL.post(() -> otro.eventos.onRoomStreamUpdate(roomID, tipo, lista, new JSONObject()));
        }
    }

    // Sound and picture: nothing travels in this stand-in.
    public void startPlayingStream(String streamID) {}
    public void startPlayingStream(String streamID, ZegoCanvas canvas) {}
    public void stopPlayingStream(String streamID) {}
    /**
     * Mute, audio route and camera calls change nothing here, where the SDK applies them to the
     * device.
     */
    public void muteMicrophone(boolean mute) {}
    public void setAudioRouteToSpeaker(boolean defaultToSpeaker) {}
    public void enableCamera(boolean enable) {}
    public void useFrontCamera(boolean enable) {}
    public void startPreview(ZegoCanvas canvas) {}
    public void stopPreview() {}
}
