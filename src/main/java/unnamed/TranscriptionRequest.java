package unnamed;

/** Where and how a recording is transcribed: the server's address, token, model, language and prompt. */
public final class TranscriptionRequest {
    /**
     * Only url is needed: a null model, language or prompt is left out of the form, and a null
     * token sends no Authorization header.
     */
    public final String url;
    public final String token;
    public final String model;
    public final String language;
    public final String prompt;

    public TranscriptionRequest(String url, String token, String model, String language, String prompt) {
        this.url = url;
        this.token = token;
        this.model = model;
        this.language = language;
        this.prompt = prompt;
    }
}
