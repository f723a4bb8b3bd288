package almero.connector.commons.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.immutables.value.Generated;

@Generated(from = "KeyStoreConfig", generator = "Immutables")
public final class ImmutableKeyStoreConfig extends KeyStoreConfig {
  private final Path storePath;
  private final String storeType;
  private final String storePassword;
  private final String keyPassword;

  private ImmutableKeyStoreConfig(Builder builder) {
    this.storePath = builder.storePath;
    this.storePassword = builder.storePassword;
    if (builder.storeType != null) {
      initShim.storeType(builder.storeType);
    }
    if (builder.keyPassword != null) {
      initShim.keyPassword(builder.keyPassword);
    }
    this.storeType = initShim.getStoreType();
    this.keyPassword = initShim.getKeyPassword();
    this.initShim = null;
  }

  private ImmutableKeyStoreConfig(Path storePath, String storeType, String storePassword, String keyPassword) {
    this.storePath = storePath;
    this.storeType = storeType;
    this.storePassword = storePassword;
    this.keyPassword = keyPassword;
    this.initShim = null;
  }

  private static final byte STAGE_INITIALIZING = -1;
  private static final byte STAGE_UNINITIALIZED = 0;
  private static final byte STAGE_INITIALIZED = 1;
  private transient volatile InitShim initShim = new InitShim();

  @Generated(from = "KeyStoreConfig", generator = "Immutables")
  private final class InitShim {
    private byte storeTypeBuildStage = STAGE_UNINITIALIZED;
    private String storeType;

    String getStoreType() {
      if (storeTypeBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (storeTypeBuildStage == STAGE_UNINITIALIZED) {
        storeTypeBuildStage = STAGE_INITIALIZING;
        this.storeType = Objects.requireNonNull(ImmutableKeyStoreConfig.super.getStoreType(), "storeType");
        storeTypeBuildStage = STAGE_INITIALIZED;
      }
      return this.storeType;
    }

    void storeType(String storeType) {
      this.storeType = storeType;
      storeTypeBuildStage = STAGE_INITIALIZED;
    }

    private byte keyPasswordBuildStage = STAGE_UNINITIALIZED;
    private String keyPassword;

    String getKeyPassword() {
      if (keyPasswordBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (keyPasswordBuildStage == STAGE_UNINITIALIZED) {
        keyPasswordBuildStage = STAGE_INITIALIZING;
        this.keyPassword = Objects.requireNonNull(ImmutableKeyStoreConfig.super.getKeyPassword(), "keyPassword");
        keyPasswordBuildStage = STAGE_INITIALIZED;
      }
      return this.keyPassword;
    }

    void keyPassword(String keyPassword) {
      this.keyPassword = keyPassword;
      keyPasswordBuildStage = STAGE_INITIALIZED;
    }

    private String formatInitCycleMessage() {
      List<String> attributes = new ArrayList<>();
      if (storeTypeBuildStage == STAGE_INITIALIZING) attributes.add("storeType");
      if (keyPasswordBuildStage == STAGE_INITIALIZING) attributes.add("keyPassword");
      return "Cannot build KeyStoreConfig, attribute initializers form cycle " + attributes;
    }
  }
  @Override
  public Path getStorePath() {
    return storePath;
  }

  @Override
  public String getStoreType() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getStoreType()
        : this.storeType;
  }

  @Override
  public String getStorePassword() {
    return storePassword;
  }

  @Override
  public String getKeyPassword() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getKeyPassword()
        : this.keyPassword;
  }

  public final ImmutableKeyStoreConfig withStorePath(Path value) {
    if (this.storePath == value) return this;
    Path newValue = Objects.requireNonNull(value, "storePath");
    return validate(new ImmutableKeyStoreConfig(newValue, this.storeType, this.storePassword, this.keyPassword));
  }

  public final ImmutableKeyStoreConfig withStoreType(String value) {
    String newValue = Objects.requireNonNull(value, "storeType");
    if (this.storeType.equals(newValue)) return this;
    return validate(new ImmutableKeyStoreConfig(this.storePath, newValue, this.storePassword, this.keyPassword));
  }

  public final ImmutableKeyStoreConfig withStorePassword(String value) {
    String newValue = Objects.requireNonNull(value, "storePassword");
    if (this.storePassword.equals(newValue)) return this;
    return validate(new ImmutableKeyStoreConfig(this.storePath, this.storeType, newValue, this.keyPassword));
  }

  public final ImmutableKeyStoreConfig withKeyPassword(String value) {
    String newValue = Objects.requireNonNull(value, "keyPassword");
    if (this.keyPassword.equals(newValue)) return this;
    return validate(new ImmutableKeyStoreConfig(this.storePath, this.storeType, this.storePassword, newValue));
  }

  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableKeyStoreConfig
        && equalTo(0, (ImmutableKeyStoreConfig) another);
  }

  private boolean equalTo(int synthetic, ImmutableKeyStoreConfig another) {
    return storePath.equals(another.storePath)
        && storeType.equals(another.storeType)
        && storePassword.equals(another.storePassword)
        && keyPassword.equals(another.keyPassword);
  }

  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + storePath.hashCode();
    h += (h << 5) + storeType.hashCode();
    h += (h << 5) + storePassword.hashCode();
    h += (h << 5) + keyPassword.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "KeyStoreConfig{"
        + "storePath=" + storePath
        + ", storeType=" + storeType
        + ", storePassword=*******"
        + ", keyPassword=*******"
        + "}";
  }

  private static ImmutableKeyStoreConfig validate(ImmutableKeyStoreConfig instance) {
    instance.check();
    return instance;
  }

  public static ImmutableKeyStoreConfig copyOf(KeyStoreConfig instance) {
    if (instance instanceof ImmutableKeyStoreConfig) {
      return (ImmutableKeyStoreConfig) instance;
    }
    return ImmutableKeyStoreConfig.builder()
        .from(instance)
        .build();
  }

  public static Builder builder() {
    return new Builder();
  }

  @Generated(from = "KeyStoreConfig", generator = "Immutables")
  public static final class Builder {
    private static final long INIT_BIT_STORE_PATH = 0x1L;
    private static final long INIT_BIT_STORE_PASSWORD = 0x2L;
    private long initBits = 0x3L;

    private Path storePath;
    private String storeType;
    private String storePassword;
    private String keyPassword;

    private Builder() {
    }

    public final Builder from(KeyStoreConfig instance) {
      Objects.requireNonNull(instance, "instance");
      storePath(instance.getStorePath());
      storeType(instance.getStoreType());
      storePassword(instance.getStorePassword());
      keyPassword(instance.getKeyPassword());
      return this;
    }

    public final Builder storePath(Path storePath) {
      this.storePath = Objects.requireNonNull(storePath, "storePath");
      initBits &= ~INIT_BIT_STORE_PATH;
      return this;
    }

    public final Builder storeType(String storeType) {
      this.storeType = Objects.requireNonNull(storeType, "storeType");
      return this;
    }

    public final Builder storePassword(String storePassword) {
      this.storePassword = Objects.requireNonNull(storePassword, "storePassword");
      initBits &= ~INIT_BIT_STORE_PASSWORD;
      return this;
    }

    public final Builder keyPassword(String keyPassword) {
      this.keyPassword = Objects.requireNonNull(keyPassword, "keyPassword");
      return this;
    }

    public ImmutableKeyStoreConfig build() {
      if (initBits != 0) throw new IllegalStateException(formatRequiredAttributesMessage());
      return ImmutableKeyStoreConfig.validate(new ImmutableKeyStoreConfig(this));
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_STORE_PATH) != 0) attributes.add("storePath");
      if ((initBits & INIT_BIT_STORE_PASSWORD) != 0) attributes.add("storePassword");
      return "Cannot build KeyStoreConfig, some of required attributes are not set " + attributes;
    }
  }
}
