package io.pelralix.embedding;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;

/** The AWS credentials the Bedrock providers sign with. */
final class BedrockCredentials {

    private BedrockCredentials() {
    }

    /**
     * Static credentials are used only when both the access key and the secret key are non-blank,
     * with the session token added if present. Otherwise the default provider chain is used. For
     * example, an access key with a blank secret falls back to the default chain and ignores the
     * key.
     */
    static AwsCredentialsProvider resolve(String accessKey, String secretKey, String sessionToken) {
        if (accessKey != null && !accessKey.isBlank() && secretKey != null && !secretKey.isBlank()) {
            if (sessionToken != null && !sessionToken.isBlank()) {
                return StaticCredentialsProvider.create(AwsSessionCredentials.create(accessKey, secretKey, sessionToken));
            }
            return StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey));
        }
        return DefaultCredentialsProvider.builder().build();
    }
}
