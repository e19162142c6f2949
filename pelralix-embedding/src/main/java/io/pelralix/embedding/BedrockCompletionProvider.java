/*
 * Generates text completions through the Amazon Bedrock Converse API. The constructor validates
 * its parameters, resolves the temperature through SamplingParameters, and builds one
 * BedrockRuntimeClient with a pooled Apache HTTP client, fixed timeouts, and either static or
 * default-chain credentials. complete sends one user message, plus an optional system block, and
 * joins the text blocks of the reply. Client construction and each call run with this class's
 * loader as the thread context class loader. close releases the client.
 */
package io.pelralix.embedding;

import io.pelralix.core.completion.CompletionException;
import io.pelralix.core.completion.CompletionProvider;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClientBuilder;
import software.amazon.awssdk.services.bedrockruntime.model.ContentBlock;
import software.amazon.awssdk.services.bedrockruntime.model.ConversationRole;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseRequest;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseResponse;
import software.amazon.awssdk.services.bedrockruntime.model.InferenceConfiguration;
import software.amazon.awssdk.services.bedrockruntime.model.Message;
import software.amazon.awssdk.services.bedrockruntime.model.SystemContentBlock;

public final class BedrockCompletionProvider implements CompletionProvider {

  public static final String NAME = "bedrock";

  private static final Duration CONNECTION_TTL = Duration.ofSeconds(60);

  private static final Duration CONNECTION_MAX_IDLE = Duration.ofSeconds(30);

  private static final Duration CONNECTION_TIMEOUT = Duration.ofSeconds(10);

  private static final Duration SOCKET_TIMEOUT = Duration.ofSeconds(60);

  /**
   * Caps the whole call, retries included. Since each attempt may take up to 60 seconds, at most
   * two full-length attempts fit.
   */
  private static final Duration API_CALL_TIMEOUT = Duration.ofSeconds(120);

  private static final Duration API_CALL_ATTEMPT_TIMEOUT = Duration.ofSeconds(60);

  /**
   * Upper bound on pooled connections shared by all concurrent complete calls on this instance.
   */
  private static final int POOL_MAX_CONNECTIONS = 64;

  private final String modelId;

  private final int maxTokens;

  /**
   * A null value means no temperature is sent, and the model applies its own default.
   */
  private final Double temperature;

  private final BedrockRuntimeClient client;

  public BedrockCompletionProvider(
      String region,
      String modelId,
      int maxTokens,
      Double temperature,
      String endpointOverride,
      String accessKey,
      String secretKey,
      String sessionToken) {
    if (region == null || region.isBlank()) {
      throw new IllegalArgumentException("region must be non-blank");
    }
    if (modelId == null || modelId.isBlank()) {
      throw new IllegalArgumentException("modelId must be non-blank");
    }
    if (maxTokens <= 0) {
      throw new IllegalArgumentException("maxTokens must be positive");
    }
    // The range check applies to the caller's value. The stored value is whatever
    // SamplingParameters.temperatureFor returns for this model.
    if (temperature != null && (temperature < 0.0 || temperature > 1.0)) {
      throw new IllegalArgumentException("temperature must be in [0, 1]");
    }
    this.modelId = modelId;
    this.maxTokens = maxTokens;
    this.temperature = SamplingParameters.temperatureFor(modelId, temperature);
    this.client = buildClient(region, endpointOverride, accessKey, secretKey, sessionToken);
  }

  @Override
  public String modelId() {
    return modelId;
  }

  @Override
  public Double temperature() {
    return temperature;
  }

  @Override
  public String complete(String systemPrompt, String userPrompt) throws CompletionException {
    ConverseRequest request = buildRequest(modelId, systemPrompt, userPrompt, maxTokens, temperature);
    try {
      // Each call swaps in this class's context loader, just as buildClient does during
      // construction.
      ConverseResponse response = withContextClassLoader(() -> client.converse(request));
      return extractText(response);
    } catch (CompletionException e) {
      throw e;
    } catch (Exception e) {
      // SDK runtime errors and any other failure are wrapped with the model id.
      throw new CompletionException("Bedrock Converse failed for model " + modelId, e);
    }
  }

  /**
   * A null user prompt is sent as empty text. A null or blank system prompt is omitted entirely
   * rather than sent empty.
   */
  static ConverseRequest buildRequest(
      String modelId, String systemPrompt, String userPrompt, int maxTokens, Double temperature) {
    Message userMessage =
        Message.builder()
            .role(ConversationRole.USER)
            .content(ContentBlock.fromText(userPrompt == null ? "" : userPrompt))
            .build();
    ConverseRequest.Builder request =
        ConverseRequest.builder()
            .modelId(modelId)
            .messages(userMessage)
            .inferenceConfig(inferenceConfig(maxTokens, temperature));
    if (systemPrompt != null && !systemPrompt.isBlank()) {
      request.system(SystemContentBlock.fromText(systemPrompt));
    }
    return request.build();
  }

  private static InferenceConfiguration inferenceConfig(int maxTokens, Double temperature) {
    InferenceConfiguration.Builder config = InferenceConfiguration.builder().maxTokens(maxTokens);
    // Temperature is omitted when null and otherwise narrowed to float, as the builder expects.
    if (temperature != null) {
      config.temperature(temperature.floatValue());
    }
    return config.build();
  }

  /**
   * Returns "" when the response, its output or its message is null, or when the content is empty.
   * Non-text blocks are skipped. Texts are concatenated without separators and then trimmed, so
   * blocks "Hello" and " world " give "Hello world".
   */
  static String extractText(ConverseResponse response) {
    if (response == null
        || response.output() == null
        || response.output().message() == null) {
      return "";
    }
    List<ContentBlock> content = response.output().message().content();
    if (content == null || content.isEmpty()) {
      return "";
    }
    StringBuilder text = new StringBuilder();
    for (ContentBlock block : content) {
      if (block.text() != null) {
        text.append(block.text());
      }
    }
    return text.toString().trim();
  }

  @Override
  public void close() {
    client.close();
  }

  /**
   * Builds the client inside the context-loader swap. The endpoint override is applied only when
   * it is non-blank, and the region string goes to Region.of unchanged.
   */
  private static BedrockRuntimeClient buildClient(
      String region, String endpointOverride, String accessKey, String secretKey, String sessionToken) {
    return withContextClassLoader(
        () -> {
          BedrockRuntimeClientBuilder builder =
              BedrockRuntimeClient.builder()
                  .region(Region.of(region))
                  .credentialsProvider(buildCredentials(accessKey, secretKey, sessionToken))
                  .httpClientBuilder(
                      ApacheHttpClient.builder()
                          .connectionTimeToLive(CONNECTION_TTL)
                          .connectionMaxIdleTime(CONNECTION_MAX_IDLE)
                          .tcpKeepAlive(true)
                          .maxConnections(POOL_MAX_CONNECTIONS)
                          .connectionTimeout(CONNECTION_TIMEOUT)
                          .socketTimeout(SOCKET_TIMEOUT))
                  .overrideConfiguration(
                      ClientOverrideConfiguration.builder()
                          .apiCallTimeout(API_CALL_TIMEOUT)
                          .apiCallAttemptTimeout(API_CALL_ATTEMPT_TIMEOUT)
                          .build());
          if (endpointOverride != null && !endpointOverride.isBlank()) {
            builder.endpointOverride(URI.create(endpointOverride));
          }
          return builder.build();
        });
  }

  /** The same rule as the embedding provider's, in {@link BedrockCredentials#resolve}. */
  private static AwsCredentialsProvider buildCredentials(
      String accessKey, String secretKey, String sessionToken) {
    return BedrockCredentials.resolve(accessKey, secretKey, sessionToken);
  }

  /**
   * The original loader is restored in finally. Unlike the Azure variant, this takes a Supplier,
   * so only unchecked exceptions can escape.
   */
  private static <T> T withContextClassLoader(Supplier<T> action) {
    Thread thread = Thread.currentThread();
    ClassLoader original = thread.getContextClassLoader();
    try {
      thread.setContextClassLoader(BedrockCompletionProvider.class.getClassLoader());
      return action.get();
    } finally {
      thread.setContextClassLoader(original);
    }
  }
}
