/*
 * Keeps one String-keyed lookup table per Compose resource kind (drawables, strings, string
 * arrays, plurals, fonts) and exposes each as a read-only extension property on Res. Each table is
 * a mutable map behind a lazy delegate, so it is built on first read and the same instance is
 * returned on every later read.
 */
package valtelix.library.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The default lazy mode is synchronized, so concurrent first reads still create only one map.
 */
private val allDrawableResourcesDelegate =
    lazy { mutableMapOf<String, DrawableResource>() }
private val allStringResourcesDelegate =
    lazy { mutableMapOf<String, StringResource>() }
private val allStringArrayResourcesDelegate =
    lazy { mutableMapOf<String, StringArrayResource>() }
private val allPluralStringResourcesDelegate =
    lazy { mutableMapOf<String, PluralStringResource>() }
private val allFontResourcesDelegate =
    lazy { mutableMapOf<String, FontResource>() }

/**
 * Typed as Map, so callers reading through Res get no mutating methods on the underlying table.
 */
public val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesDelegate


public val Res.allStringResources: Map<String, StringResource> by allStringResourcesDelegate


public val Res.allStringArrayResources: Map<String, StringArrayResource> by allStringArrayResourcesDelegate


public val Res.allPluralStringResources: Map<String, PluralStringResource> by allPluralStringResourcesDelegate


public val Res.allFontResources: Map<String, FontResource> by allFontResourcesDelegate
