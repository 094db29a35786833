package games.coresdk;

/**
 * Interface for catch the response calls of the request
 */
public interface DeepLinkCallback {

  /**
   * Function called when the Deep Link receives a response from Deep Link
   *
   * @param url The URL received from Deep Link or empty String
   */
  void onSuccess(String url);

}
