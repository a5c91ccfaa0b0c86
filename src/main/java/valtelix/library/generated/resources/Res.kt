/*
 * Res turns a path relative to this module's composeResources folder into a full resource path for
 * the Compose resources loader, either as bytes or as a URI. The empty nested objects group
 * resources by kind.
 */
package valtelix.library.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  /**
   * Paths are relative to this module's folder: "files/a.txt" reads
   * "composeResources/valtelix.library.generated.resources/files/a.txt".
   */
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/valtelix.library.generated.resources/" + path)

  /**
   * Uses the same folder prefix as readBytes, so any path that works for one also works for the
   * other.
   */
  @OptIn(InternalResourceApi::class)
  public fun getUri(path: String): String =
    getResourceUri("composeResources/valtelix.library.generated.resources/" + path)

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
