package net.dorlavan.pki.keystore;

/**
 * Callback to prompt user for password.
 */
public interface PasswordCallback {

    /**
     * Prompt user.
     *
     * @return char array with user-entered
     * password
     */
    char[] prompt();

    /**
     * Set password prompt.
     *
     * @param p_prompt prompt text to show
     */
    void setPrompt(String p_prompt);

}
