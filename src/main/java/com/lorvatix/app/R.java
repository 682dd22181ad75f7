package com.lorvatix.app;

public final class R {
  private R() {
  }

  public static final class color {
    public static int background = 2131099677;

    public static int black = 2131099682;

    public static int chat_adjuntar_bg = 2131099699;

    public static int chat_adjuntar_icono = 2131099700;

    public static int chat_burbuja_ajena = 2131099701;

    public static int chat_burbuja_ajena_border = 2131099702;

    public static int chat_burbuja_propia = 2131099703;

    public static int chat_burbuja_propia_light = 2131099704;

    public static int chat_check_enviado = 2131099705;

    public static int chat_check_leido = 2131099706;

    public static int chat_fondo = 2131099707;

    public static int chat_header = 2131099708;

    public static int chat_hora = 2131099709;

    public static int chat_input_bar = 2131099710;

    public static int chat_input_hint = 2131099711;

    public static int chat_input_text = 2131099712;

    public static int on_background = 2131100433;

    public static int on_primary = 2131100434;

    public static int on_surface = 2131100435;

    public static int primary = 2131100436;

    public static int primary_dark = 2131100437;

    public static int purple_200 = 2131100446;

    public static int purple_500 = 2131100447;

    public static int purple_700 = 2131100448;

    public static int red = 2131100449;

    public static int surface = 2131100456;

    public static int teal_200 = 2131100463;

    public static int teal_700 = 2131100464;

    public static int white = 2131100467;

    private color() {
    }
  }

  public static final class drawable {
    public static int bg_adjuntar_icono = 2131230841;

    public static int bg_burbuja_ajena = 2131230842;

    public static int bg_burbuja_propia = 2131230843;

    public static int bg_input_chat = 2131230844;

    public static int feed_scrim = 2131230958;

    private drawable() {
    }
  }

  public static final class id {
    public static int avatarHeader = 2131361882;

    public static int btnAdjuntar = 2131361899;

    public static int btnAdjuntarArchivo = 2131361900;

    public static int btnAdjuntarAudio = 2131361901;

    public static int btnAdjuntarCamara = 2131361902;

    public static int btnAdjuntarUbicacion = 2131361903;

    public static int btnAgregarClip = 2131361904;

    public static int btnBack = 2131361905;

    public static int btnCerrarEditor = 2131361906;

    public static int btnEmoji = 2131361907;

    public static int btnEnviar = 2131361908;

    public static int btnEnviarAudio = 2131361909;

    public static int btnLlamada = 2131361910;

    public static int btnMenuHeader = 2131361911;

    public static int btnPlayAudio = 2131361912;

    public static int btnPlayVideo = 2131361913;

    public static int btnProbar = 2131361914;

    public static int btnReiniciar = 2131361915;

    public static int btnUsar = 2131361916;

    public static int btnVideoLlamada = 2131361917;

    public static int burbujaLayout = 2131361918;

    public static int clipsRow = 2131361940;

    public static int editorCargando = 2131361996;

    public static int editorProgresoOverlay = 2131361997;

    public static int editorProgresoTxt = 2131361998;

    public static int feedAvatar = 2131362060;

    public static int feedCargando = 2131362061;

    public static int feedCerrar = 2131362062;

    public static int feedComBtn = 2131362063;

    public static int feedComCont = 2131362064;

    public static int feedComIcona = 2131362065;

    public static int feedDescripcion = 2131362066;

    public static int feedLikeBtn = 2131362067;

    public static int feedLikeCont = 2131362068;

    public static int feedLikeIcona = 2131362069;

    public static int feedMute = 2131362070;

    public static int feedNombre = 2131362071;

    public static int feedPlayer = 2131362072;

    public static int feedPublicar = 2131362073;

    public static int feedRecycler = 2131362074;

    public static int feedRepBtn = 2131362075;

    public static int feedRepCont = 2131362076;

    public static int feedRepIcona = 2131362077;

    public static int feedSaveBtn = 2131362078;

    public static int feedSaveCont = 2131362079;

    public static int feedSaveIcona = 2131362080;

    public static int feedSeguir = 2131362081;

    public static int feedShareBtn = 2131362082;

    public static int feedShareCont = 2131362083;

    public static int feedShareIcona = 2131362084;

    public static int feedTabParati = 2131362085;

    public static int feedTabSiguiendo = 2131362086;

    public static int feedTopbar = 2131362087;

    public static int feedVacio = 2131362088;

    public static int feedVacioSub = 2131362089;

    public static int feedVacioTitulo = 2131362090;

    public static int headerActions = 2131362119;

    public static int headerInfo = 2131362120;

    public static int headerLayout = 2131362121;

    public static int iconCheck = 2131362129;

    public static int imgMensaje = 2131362136;

    public static int imgThumbnail = 2131362137;

    public static int inputLayout = 2131362142;

    public static int inputMensaje = 2131362143;

    public static int lblClipActual = 2131362153;

    public static int lblFinVal = 2131362154;

    public static int lblInicioVal = 2131362155;

    public static int lblTituloEditor = 2131362156;

    public static int playerPreview = 2131362279;

    public static int progressBar = 2131362284;

    public static int recyclerEmojis = 2131362290;

    public static int recyclerMensajes = 2131362291;

    public static int seekBarAudio = 2131362320;

    public static int seekFin = 2131362321;

    public static int seekInicio = 2131362322;

    public static int splashOverlay = 2131362344;

    public static int swipeRefresh = 2131362368;

    public static int txtCoordenadas = 2131362416;

    public static int txtDuracion = 2131362417;

    public static int txtDuracionAudio = 2131362418;

    public static int txtEstadoHeader = 2131362419;

    public static int txtHora = 2131362420;

    public static int txtMensaje = 2131362421;

    public static int txtNombreHeader = 2131362422;

    public static int txtTypingIndicator = 2131362423;

    public static int webView = 2131362439;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_chat = 2131558428;

    public static int activity_feed = 2131558429;

    public static int activity_main = 2131558430;

    public static int activity_video_trimmer = 2131558431;

    public static int dialog_adjuntar = 2131558450;

    public static int item_feed = 2131558461;

    public static int item_mensaje_audio = 2131558462;

    public static int item_mensaje_imagen = 2131558463;

    public static int item_mensaje_texto = 2131558464;

    public static int item_mensaje_ubicacion = 2131558465;

    public static int item_mensaje_video = 2131558466;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;

    public static int ic_launcher_round = 2131689473;

    private mipmap() {
    }
  }

  public static final class raw {
    public static int notificacion_express_aceptada = 2131820546;

    public static int notificacion_express_en_camino = 2131820547;

    public static int notificacion_express_entrega = 2131820548;

    public static int notificacion_express_rechazada = 2131820549;

    public static int notificacion_mensaje_comidas = 2131820550;

    public static int notificacion_mensaje_comite = 2131820551;

    public static int notificacion_mensaje_junta = 2131820552;

    public static int notificacion_mensaje_negocio = 2131820553;

    public static int notificacion_pedido = 2131820554;

    public static int notification_sound = 2131820555;

    public static int tono_llamada = 2131820556;

    private raw() {
    }
  }

  public static final class string {
    public static int app_name = 2131886108;

    public static int channel_description = 2131886116;

    public static int channel_name = 2131886117;

    public static int default_web_client_id = 2131886141;

    public static int gcm_defaultSenderId = 2131886203;

    public static int google_api_key = 2131886204;

    public static int google_app_id = 2131886205;

    public static int google_crash_reporting_api_key = 2131886206;

    public static int google_storage_bucket = 2131886207;

    public static int project_id = 2131886316;

    public static int splash_subtitulo = 2131886323;

    public static int splash_titulo = 2131886324;

    public static int url_inicio = 2131886326;

    private string() {
    }
  }

  public static final class style {
    public static int ShapeAppearanceOverlay_Circle = 2131952032;

    public static int Theme_LorvaTix = 2131952280;

    public static int Theme_LorvaTix_Chat = 2131952281;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 2132082688;

    private xml() {
    }
  }
}
