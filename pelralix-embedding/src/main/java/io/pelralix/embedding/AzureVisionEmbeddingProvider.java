/*
 * Turns text and images into embedding vectors by POSTing each input to an Azure AI Vision
 * retrieval operation (vectorizeText or vectorizeImage) and reading the "vector" array from the
 * JSON reply. A configured instance holds a fixed endpoint, dimension, API and model versions, and
 * either an API key or an Entra token supplier. An instance from perCall() holds none of these. It
 * routes each request through delegateFor, which obtains a configured instance from a cache keyed
 * on the request's provider_config. Closing any instance closes that delegate cache.
 */
package io.pelralix.embedding;

import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenCredential;
import com.azure.core.credential.TokenRequestContext;
import com.azure.core.http.jdk.httpclient.JdkHttpClientProvider;
import com.azure.identity.DefaultAzureCredentialBuilder;

import io.pelralix.common.SuppressForbidden;
import io.pelralix.core.embeddings.EmbeddingException;
import io.pelralix.core.embeddings.EmbeddingInput;
import io.pelralix.core.embeddings.EmbeddingProvider;
import io.pelralix.core.embeddings.EmbeddingRequest;
import io.pelralix.core.embeddings.EmbeddingResult;
import io.pelralix.core.xcontent.DeprecationHandler;
import io.pelralix.core.xcontent.MediaTypeRegistry;
import io.pelralix.core.xcontent.NamedXContentRegistry;
import io.pelralix.core.xcontent.XContentBuilder;
import io.pelralix.core.xcontent.XContentParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

@SuppressForbidden(
    reason = "uses the JDK built-in java.net.http.HttpClient as the zero-dependency HTTP transport")
public final class AzureVisionEmbeddingProvider implements EmbeddingProvider, AutoCloseable {

  public static final String NAME = "azure_vision";

  public static final String MODEL_ID = "azure-vision-4.0";

  public static final String DEFAULT_API_VERSION = "2024-02-01";

  public static final String DEFAULT_MODEL_VERSION = "2023-04-15";

  /**
   * OAuth scope requested when Entra tokens are used instead of an API key.
   */
  static final String COGNITIVE_SERVICES_SCOPE = "https://cognitiveservices.azure.com/.default";

  /**
   * provider_config keys read by delegateFor, cacheKey and validate.
   */
  static final String ENDPOINT = "endpoint";

  static final String API_VERSION = "api_version";

  static final String MODEL_VERSION = "model_version";

  static final String API_KEY = "api_key";

  private final String endpoint;

  private final int dimension;

  private final String apiVersion;

  private final String modelVersion;

  /**
   * True when a non-blank API key was given. send then uses the subscription-key header; otherwise
   * it fetches a bearer token from tokenSupplier.
   */
  private final boolean useApiKey;

  private final String apiKey;

  /**
   * Null whenever useApiKey is true, so send must check useApiKey before calling it.
   */
  private final Supplier<String> tokenSupplier;

  private final HttpClient httpClient;

  /**
   * Configured delegates that a perCall() instance builds, one per distinct cacheKey value.
   */
  private final BoundedClientCache<AzureVisionEmbeddingProvider> perCallDelegates =
      new BoundedClientCache<>();

  public AzureVisionEmbeddingProvider(
      String endpoint, int dimension, String apiVersion, String modelVersion, String apiKey) {
    if (endpoint == null || endpoint.isBlank()) {
      throw new IllegalArgumentException("endpoint must be non-blank");
    }
    if (dimension <= 0) {
      throw new IllegalArgumentException("dimension must be positive");
    }
    // The endpoint goes to NodeIdentityEndpoints.requireHttps only on the token path, where no API
    // key is set.
    if (apiKey == null || apiKey.isBlank()) {
      NodeIdentityEndpoints.requireHttps(endpoint);
    }
    this.endpoint = stripTrailingSlash(endpoint);
    this.dimension = dimension;
    // A null or blank value falls back to the default, and so does the model version below.
    this.apiVersion = (apiVersion == null || apiVersion.isBlank()) ? DEFAULT_API_VERSION : apiVersion;
    this.modelVersion =
        (modelVersion == null || modelVersion.isBlank()) ? DEFAULT_MODEL_VERSION : modelVersion;
    this.useApiKey = apiKey != null && !apiKey.isBlank();
    this.apiKey = apiKey;
    // The credential is built eagerly, so a credential failure surfaces as an EmbeddingException
    // from this constructor rather than on the first request.
    this.tokenSupplier = useApiKey ? null : entraTokenSupplier();
    // Only the connect timeout is set here. send applies a separate 60-second timeout to each
    // request.
    this.httpClient =
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .build();
  }

  /**
   * Every field is null or zero. The null endpoint marks the instance as per-call, and
   * embedInputs(List) rejects it on that basis.
   */
  private AzureVisionEmbeddingProvider() {
    this.endpoint = null;
    this.dimension = 0;
    this.apiVersion = null;
    this.modelVersion = null;
    this.useApiKey = false;
    this.apiKey = null;
    this.tokenSupplier = null;
    this.httpClient = null;
  }

  public static AzureVisionEmbeddingProvider perCall() {
    return new AzureVisionEmbeddingProvider();
  }

  /**
   * Builds one credential and returns a supplier that calls getTokenSync on every get(), which
   * blocks until a token is returned. A failure is wrapped in IllegalStateException, which send
   * catches as a RuntimeException and rewraps.
   */
  private static Supplier<String> entraTokenSupplier() {
    final TokenCredential credential;
    try {
      // The builder runs with this class's loader as the thread context class loader. Anything it
      // loads through the context loader then resolves against this class's loader rather than the
      // caller's.
      credential =
          withContextClassLoader(
              () ->
                  new DefaultAzureCredentialBuilder()
                      .httpClient(new JdkHttpClientProvider().createInstance())
                      .build());
    } catch (Exception e) {
      throw new EmbeddingException("failed to build Azure DefaultAzureCredential", e);
    }
    final TokenRequestContext context =
        new TokenRequestContext().addScopes(COGNITIVE_SERVICES_SCOPE);
    return () -> {
      try {
        return withContextClassLoader(
            () -> {
              AccessToken token = credential.getTokenSync(context);
              return token.getToken();
            });
      } catch (Exception e) {
        throw new IllegalStateException("failed to acquire Azure Entra access token", e);
      }
    };
  }

  /**
   * The original loader is restored in finally, even when the action throws. Checked exceptions
   * pass through unchanged to the caller.
   */
  private static <T> T withContextClassLoader(PrivilegedCallable<T> action) throws Exception {
    Thread thread = Thread.currentThread();
    ClassLoader original = thread.getContextClassLoader();
    try {
      thread.setContextClassLoader(AzureVisionEmbeddingProvider.class.getClassLoader());
      return action.call();
    } finally {
      thread.setContextClassLoader(original);
    }
  }

  @FunctionalInterface
  private interface PrivilegedCallable<T> {
    T call() throws Exception;
  }

  @Override
  public EmbeddingResult embedInputs(List<EmbeddingInput> inputs) throws EmbeddingException {
    // Instances from perCall() have no endpoint or client, so this overload only works on
    // configured instances such as the delegates.
    if (endpoint == null) {
      throw new EmbeddingException(
          "Azure Vision provider was constructed for per-call use; "
              + "call embedInputs(inputs, EmbeddingRequest) with an [endpoint] in provider_config");
    }
    List<float[]> vectors = new ArrayList<>(inputs.size());
    for (EmbeddingInput input : inputs) {
      // When an input carries an image, the image is embedded and its text is ignored.
      float[] v = input.hasImage() ? embedImage(input.getImageBytes()) : embedText(input.getText());
      // A wrong-length vector aborts the whole call, and the vectors already fetched are
      // discarded.
      if (v.length != dimension) {
        throw new EmbeddingException(
            "embedding dimension mismatch from Azure Vision "
                + RedactedUrl.of(endpoint)
                + ": expected "
                + dimension
                + ", got "
                + v.length);
      }
      vectors.add(v);
    }
    return EmbeddingResult.of(vectors);
  }

  @Override
  public boolean supportsImages() {
    return true;
  }

  @Override
  public EmbeddingResult embedInputs(List<EmbeddingInput> inputs, EmbeddingRequest request)
      throws EmbeddingException {
    return delegateFor(request).embedInputs(inputs);
  }

  /**
   * A missing or blank endpoint is rejected. The trimmed endpoint goes to the constructor, while
   * the cache key is built from the untrimmed config values.
   */
  AzureVisionEmbeddingProvider delegateFor(EmbeddingRequest request) throws EmbeddingException {
    String resolvedEndpoint = request.providerConfig(ENDPOINT);
    if (resolvedEndpoint == null || resolvedEndpoint.isBlank()) {
      throw new EmbeddingException("Azure Vision provider requires [" + ENDPOINT + "] in provider_config");
    }
    resolvedEndpoint = resolvedEndpoint.trim();
    final String delegateEndpoint = resolvedEndpoint;
    // Construction is deferred into the supplier handed to getOrBuild together with the key.
    // Constructor failures, such as a non-positive dimension, come from that supplier.
    return perCallDelegates.getOrBuild(
        cacheKey(request),
        () ->
            new AzureVisionEmbeddingProvider(
                delegateEndpoint,
                request.dimensions(),
                request.providerConfig(API_VERSION),
                request.providerConfig(MODEL_VERSION),
                request.providerConfig(API_KEY)));
  }

  static String cacheKey(EmbeddingRequest request) {
    return String.join(
        "|",
        orEmpty(request.providerConfig(ENDPOINT)),
        Integer.toString(request.dimensions()),
        orEmpty(request.providerConfig(API_VERSION)),
        orEmpty(request.providerConfig(MODEL_VERSION)),
        CredentialFingerprint.keyComponent(request.providerConfig(API_KEY), "key", "entra"));
  }

  @Override
  public int maxBatchSize() {
    // Each input is a separate HTTP call, so callers are told to send one input per batch.
    return 1;
  }

  @Override
  public void validate(EmbeddingRequest request) throws EmbeddingException {
    String resolvedEndpoint = request.providerConfig(ENDPOINT);
    if (resolvedEndpoint == null || resolvedEndpoint.isBlank()) {
      throw new EmbeddingException("Azure Vision provider requires [" + ENDPOINT + "] in provider_config");
    }
    if (request.dimensions() <= 0) {
      throw new EmbeddingException("Azure Vision provider requires a positive dimension");
    }
  }

  @Override
  public void close() {
    perCallDelegates.close();
  }

  int cachedDelegateCount() {
    return perCallDelegates.size();
  }

  private static String orEmpty(String value) {
    return value == null ? "" : value;
  }

  private float[] embedText(String text) throws EmbeddingException {
    final String body;
    // Produces {"text": ...}. The builder is closed by try-with-resources before the body is sent.
    try (XContentBuilder b = MediaTypeRegistry.JSON.contentBuilder()) {
      b.startObject().field("text", text).endObject();
      body = b.toString();
    } catch (IOException e) {
      throw new EmbeddingException(
          "failed to build Azure Vision text request for " + RedactedUrl.of(endpoint), e);
    }
    String responseBody =
        send(
            "vectorizeText",
            "application/json",
            HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
    return parseVector(responseBody);
  }

  /**
   * The raw image bytes are the request body, sent as application/octet-stream with no JSON
   * wrapper.
   */
  private float[] embedImage(byte[] imageBytes) throws EmbeddingException {
    String responseBody =
        send(
            "vectorizeImage",
            "application/octet-stream",
            HttpRequest.BodyPublishers.ofByteArray(imageBytes));
    return parseVector(responseBody);
  }

  private String send(
      String operation, String contentType, HttpRequest.BodyPublisher bodyPublisher)
      throws EmbeddingException {
    String url =
        endpoint
            + "/computervision/retrieval:"
            + operation
            + "?api-version="
            + apiVersion
            + "&model-version="
            + modelVersion;
    HttpRequest.Builder builder =
        HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(60))
            .header("Content-Type", contentType)
            .POST(bodyPublisher);
    if (useApiKey) {
      builder.header("Ocp-Apim-Subscription-Key", apiKey);
    } else {
      String token;
      try {
        // A token is requested for every HTTP call.
        token = tokenSupplier.get();
      } catch (RuntimeException e) {
        throw new EmbeddingException(
            "failed to obtain Azure Entra access token for " + RedactedUrl.of(endpoint), e);
      }
      builder.header("Authorization", "Bearer " + token);
    }
    HttpRequest request = builder.build();
    try {
      HttpResponse<String> response =
          httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
      int status = response.statusCode();
      if (status < 200 || status >= 300) {
        // Only 429 and 5xx responses are marked retryable, so a 400 or 401 is not. Any Retry-After
        // delay is carried on the exception.
        boolean retryable = status == 429 || status >= 500;
        throw new EmbeddingException(
            "Azure Vision endpoint "
                + RedactedUrl.of(endpoint)
                + " returned status "
                + status
                + ": "
                + snippet(response.body()),
            retryable,
            RetryAfter.millis(response));
      }
      // The body is returned unparsed, and parseVector does the JSON handling.
      return response.body();
    } catch (IOException e) {
      throw new EmbeddingException(
          "failed to call Azure Vision endpoint " + RedactedUrl.of(endpoint), e, true);
    } catch (InterruptedException e) {
      // The interrupt flag is restored so code further up still sees the interruption. Both
      // transport failures are marked retryable.
      Thread.currentThread().interrupt();
      throw new EmbeddingException(
          "failed to call Azure Vision endpoint " + RedactedUrl.of(endpoint), e, true);
    }
  }

  /**
   * The whole reply is parsed into a map. A missing or non-list "vector" is rejected, and each
   * element must be a JSON number, which is narrowed to float. An empty list yields a zero-length
   * array, which embedInputs then rejects because the dimension is always positive.
   */
  private float[] parseVector(String responseBody) throws EmbeddingException {
    Map<String, Object> map;
    byte[] bytes = responseBody.getBytes(StandardCharsets.UTF_8);
    try (XContentParser parser =
        MediaTypeRegistry.JSON
            .xContent()
            .createParser(
                NamedXContentRegistry.EMPTY,
                DeprecationHandler.IGNORE_DEPRECATIONS,
                bytes,
                0,
                bytes.length)) {
      map = parser.map();
    } catch (IOException e) {
      throw new EmbeddingException(
          "failed to parse Azure Vision response from " + RedactedUrl.of(endpoint), e);
    }
    Object vector = map.get("vector");
    if (!(vector instanceof List<?> nums)) {
      throw new EmbeddingException(
          "no vector in Azure Vision response from " + RedactedUrl.of(endpoint));
    }
    float[] v = new float[nums.size()];
    for (int i = 0; i < nums.size(); i++) {
      if (!(nums.get(i) instanceof Number n)) {
        throw new EmbeddingException(
            "Azure Vision vector from "
                + RedactedUrl.of(endpoint)
                + " contains a non-numeric value");
      }
      v[i] = n.floatValue();
    }
    return v;
  }

  private static String stripTrailingSlash(String url) {
    return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
  }

  private static String snippet(String body) {
    return ResponseSnippet.of(body);
  }

  @Override
  public int dimension() {
    return dimension;
  }

  @Override
  public String modelId() {
    return MODEL_ID;
  }

  @Override
  public String name() {
    return NAME;
  }
}
