package evnedor.android;

import evnedor.commons.core.enums.Parceiro;
import evnedor.commons.core.enums.Skin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "evnedor.android.stpauleducconf";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "appEventoStPaul";
  public static final int VERSION_CODE = 10532;
  public static final String VERSION_NAME = "2.19";
  public static final String APP_HASH = "jW9pgZJ3WvY";
  public static final boolean LOAD_PERSONALIZADO = true;
  public static final long FIREBASE_STORAGE = 20L;
  public static final Parceiro APP_PARCEIRO = Parceiro.NENHUM;
  public static final long APP_AGRUPAMENTO = 0L;
  public static final long APP_ESCOLA = 3046L;
  public static final Skin APP_SKIN = Skin.CLIP_ESCOLA;
}
