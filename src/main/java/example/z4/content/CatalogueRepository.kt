/*
 * Chooses between a catalogue bundled in the app's assets and an imported content package stored
 * under the app's files directory, and verifies imported packages before using them. Each imported
 * package lives in packages/<id>-<version>, and its digest is the SHA-256 of its package.json
 * bytes only. active.json names the active directory together with that digest, and
 * identities.json keeps the first digest recorded for each directory name. load, import,
 * activateStored and resolvePinned check a package against these records before using it.
 * openResource and resolvePinned accept a single resource only when its hash matches the one
 * declared for it.
 */
package example.z4.content

import android.content.Context
import android.net.Uri
import eu.z4.core.model.ContentException
import eu.z4.core.model.MediaOrigin
import eu.z4.core.model.RecordingPin
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject

class CatalogueRepository(
    private val context: Context,
) {
    private val root = File(context.filesDir, "content")
    private val packages = File(root, "packages")
    /**
     * Holds a JSON object with "directory" and "digest"; when the file is absent, the bundled
     * catalogue is active.
     */
    private val pointer = File(root, "active.json")
    /**
     * A JSON object mapping directory names to their first recorded digest. Entries are added but
     * never replaced.
     */
    private val identities = File(root, "identities.json")

    /**
     * Failed is returned only when the bundled catalogue itself is rejected. Any problem with an
     * imported package falls back to the bundled content with a warning, and the pointer and
     * package files are left untouched.
     */
    fun load(): CatalogueState {
        val bundled =
            try {
                bundled()
            } catch (error: ContentException) {
                return CatalogueState.Failed("Bundled catalogue rejected: ${error.message}")
            }

        if (!pointer.exists()) return CatalogueState.Ready(bundled, imported = false)

        return try {
            val (directory, expectedDigest) = activePointer()
            val actualDigest = digestOf(directory)
            val firstSeen = identity(directory.name)
            // A null on either side skips that comparison, so a pointer without a valid digest is
            // accepted until an identity exists for the directory.
            if ((expectedDigest != null && actualDigest != expectedDigest) ||
                (firstSeen != null && actualDigest != firstSeen)
            ) {
                throw ContentException("package content changed on this phone")
            }
            val imported = fromDirectory(directory)
            // On the first successful load, the current digest becomes the identity. A pointer
            // that lacked a digest is rewritten to include it, so later loads compare against both
            // records.
            if (firstSeen == null) {
                recordIdentity(directory.name, actualDigest)
                if (expectedDigest == null) {
                    point(directory.name, actualDigest)
                }
            }
            CatalogueState.Ready(imported, imported = true, directory = directory, digest = actualDigest)
        } catch (error: Exception) {
            CatalogueState.Ready(
                bundled,
                imported = false,
                notice = "The imported content package could not be read (${error.message}); the bundled catalogue is in use and the import is kept.",
            )
        }
    }

    fun bundled(): ContentPackage {
        val json = context.assets.open("$BUNDLE/development.json").use {
            String(it.readBytes(), Charsets.UTF_8)
        }
        // Failed asset reads become null and are passed on to the codec rather than thrown here.
        return CatalogueCodec.decode(json) { path ->
            runCatching { context.assets.open("$BUNDLE/$path").use { it.readBytes() } }.getOrNull()
        }
    }

    /**
     * Rejects a package whose id matches the active package but whose version is not higher. For
     * example, with pack-3 active, importing pack-3 or pack-2 throws, while any version of a
     * different id is allowed.
     */
    fun `import`(staging: File): ContentPackage {
        val incoming = fromDirectory(staging)
        val digest = digestOf(staging)
        val current = if (pointer.exists()) {
            // An unreadable active package is treated as absent, so it cannot block an import.
            runCatching { fromDirectory(activePointer().first) }.getOrNull()
        } else {
            null
        }
        if (current != null &&
            incoming.packageId == current.packageId &&
            incoming.packageVersion <= current.packageVersion
        ) {
            throw ContentException(
                "Package ${incoming.packageId} version ${incoming.packageVersion} is not newer than ${current.packageVersion}",
            )
        }

        val name = "${incoming.packageId}-${incoming.packageVersion}"
        val destination = File(packages, name)
        // This is non-null only when the stored copy decodes completely. A copy that fails to
        // decode yields null and is quarantined below.
        val existingDigest = if (destination.exists()) {
            runCatching {
                fromDirectory(destination)
                digestOf(destination)
            }.getOrNull()
        } else {
            null
        }
        // The recorded identity takes precedence over the stored copy. A given id-version name
        // must always carry the same package.json bytes.
        val recorded = identity(name) ?: existingDigest
        if (recorded != null && recorded != digest) {
            throw ContentException(
                "Package ${incoming.packageId} version ${incoming.packageVersion} is already on this phone with different content; give the new content a new version",
            )
        }

        // A stored copy that fails verification is moved aside under a timestamped
        // name, then the package is copied again from the verified staging directory.
        if (destination.exists() && existingDigest != digest) {
            quarantine(destination)
        }
        if (!destination.exists()) {
            // Leftovers from an interrupted copy are deleted first. Only package.json and the
            // resources it declares are copied.
            val next = File(packages, "$name.tmp")
            next.deleteRecursively()
            next.mkdirs()
            copyFile(File(staging, PACKAGE_FILE), File(next, PACKAGE_FILE))
            incoming.resources.forEach { resource ->
                copyFile(File(staging, resource.path), File(next, resource.path))
            }
            // The copy is decoded and hashed again before the atomic rename, so the destination
            // name only ever appears with a complete, matching copy.
            fromDirectory(next)
            check(digestOf(next) == digest) { "Copy differs from the staged package" }
            Files.move(
                next.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
            )
        }
        // The identity is written before the pointer, so the pointer never names a package that
        // has no identity.
        recordIdentity(name, digest)
        point(name, digest)
        return fromDirectory(destination)
    }

    /** Readable packages under packages/, sorted by id and then newest version first. */
    fun storedPackages(): List<Pair<String, Int>> = (packages.listFiles() ?: emptyArray<File>())
        .filter { it.isDirectory && NAME.matches(it.name) }
        .mapNotNull { directory ->
            runCatching { fromDirectory(directory).let { it.packageId to it.packageVersion } }
                .getOrNull()
        }.sortedWith(compareBy<Pair<String, Int>> { it.first }.thenByDescending { it.second })

    /** Re-activates a stored package, verified against its recorded identity. */
    fun activateStored(packageId: String, version: Int): ContentPackage {
        val name = "$packageId-$version"
        // The pattern allows no slash, so the name stays a direct child of packages/.
        require(NAME.matches(name)) { "Invalid package name" }
        val directory = File(packages, name)
        val content = fromDirectory(directory)
        if (content.packageId != packageId || content.packageVersion != version) {
            throw ContentException("Stored package $name has a different identity")
        }
        val digest = digestOf(directory)
        // Unlike load, a missing identity is an error here and is not recorded on the spot.
        val recorded = identity(name)
            ?: throw ContentException(
                "Stored package $name has no recorded identity; import it again to verify it",
            )
        if (digest != recorded) {
            throw ContentException(
                "Stored package $name was changed on this phone; import the original again to repair it",
            )
        }
        point(name, digest)
        return content
    }

    /** Removes the active pointer so that the bundled catalogue is used again. */
    fun deactivateImport() {
        // Only the pointer is removed. Stored packages and identities remain, so activateStored
        // can restore them later.
        if (pointer.exists()) check(pointer.delete())
    }

    private fun activePointer(): Pair<File, String?> {
        val json = JSONObject(String(boundedRead(pointer, 4096), Charsets.UTF_8))
        val directoryName = json.getString("directory")
        require(NAME.matches(directoryName)) { "Invalid active package name" }
        // A missing or malformed digest becomes null, which load treats as "no expected digest".
        val digest = json.optString("digest").takeIf(CatalogueCodec.SHA256::matches)
        return File(packages, directoryName) to digest
    }

    private fun readIdentities(): JSONObject {
        if (!identities.exists()) return JSONObject()
        return JSONObject(String(boundedRead(identities, 1_048_576), Charsets.UTF_8))
    }

    /**
     * Every entry is validated on each lookup. One damaged key or value makes all lookups throw:
     * load turns this into a warning, and import fails.
     */
    private fun identity(name: String): String? {
        val json = readIdentities()
        json.keys().forEach { key ->
            if (!NAME.matches(key) || !CatalogueCodec.SHA256.matches(json.opt(key) as? String ?: "")) {
                throw ContentException("The content identity record is damaged ($key)")
            }
        }
        return if (json.has(name)) json.getString(name) else null
    }

    private fun recordIdentity(name: String, digest: String) {
        val existing = identity(name)
        if (existing != null) {
            if (existing != digest) {
                throw ContentException("Package $name already has a different identity")
            }
            return
        }
        // Rereads the whole map and adds the single new entry.
        writeAtomically(identities, readIdentities().put(name, digest).toString())
    }

    private fun point(name: String, digest: String) {
        val content = JSONObject().put("directory", name).put("digest", digest).toString()
        writeAtomically(pointer, content)
    }

    private fun digestOf(directory: File): String =
        CatalogueCodec.sha256(boundedRead(File(directory, PACKAGE_FILE), CatalogueCodec.MAX_BYTES.toLong()))

    private fun quarantine(directory: File) {
        // The time suffix in milliseconds keeps repeated quarantines of the same package from
        // colliding.
        val damaged = File(packages, "${directory.name}.damaged-${System.currentTimeMillis()}")
        Files.move(
            directory.toPath(),
            damaged.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
        )
    }

    /**
     * Decodes package.json and serves resource reads relative to the directory.
     */
    private fun fromDirectory(directory: File): ContentPackage {
        val manifestFile = File(directory, PACKAGE_FILE)
        if (!manifestFile.isFile) throw ContentException("Missing $PACKAGE_FILE")
        if (manifestFile.length() > CatalogueCodec.MAX_BYTES) throw ContentException("Package too large")
        var totalBytes = 0L
        return CatalogueCodec.decode(String(boundedRead(manifestFile, CatalogueCodec.MAX_BYTES.toLong()), Charsets.UTF_8)) { path ->
            val file = File(directory, path)
            val canonicalFile = file.canonicalPath
            val canonicalRoot = directory.canonicalPath + File.separator
            // Paths whose canonical form lies outside the directory, or that are not regular
            // files, are reported to the codec as null.
            if (!canonicalFile.startsWith(canonicalRoot) || !file.isFile) return@decode null
            // The total accumulates across all resource reads in this decode, so the package as a
            // whole is capped at 50 MB while each file is capped at 5 MB.
            totalBytes += file.length()
            if (totalBytes > MAX_PACKAGE_BYTES) throw ContentException("Package resources exceed 50 MB")
            boundedRead(file, MAX_RESOURCE_BYTES)
        }
    }

    private fun copyFile(source: File, destination: File) {
        destination.parentFile?.mkdirs()
        var copied = 0L
        FileInputStream(source).use { input ->
            FileOutputStream(destination).use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    copied += count
                    // The cap is max(5,242,880, 2,000,000) = 5,242,880 bytes. fromDirectory
                    // already accepted the file under tighter or equal limits, so exceeding this
                    // means the file changed after verification.
                    if (copied > MAX_RESOURCE_BYTES.coerceAtLeast(CatalogueCodec.MAX_BYTES.toLong())) {
                        throw ContentException("${source.name} grew while importing")
                    }
                    output.write(buffer, 0, count)
                }
                // Syncing before close puts the bytes on disk before the later rename makes them
                // visible.
                output.fd.sync()
            }
        }
    }

    private fun writeAtomically(file: File, content: String) {
        file.parentFile?.mkdirs()
        val temporary = File(file.parentFile, "${file.name}.tmp")
        FileOutputStream(temporary).use {
            it.write(content.toByteArray(Charsets.UTF_8))
            it.fd.sync()
        }
        // Readers see either the old content or the new content, never a partly written file.
        Files.move(
            temporary.toPath(),
            file.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    /**
     * Returns null for an unknown id, for any read failure, or when the bytes do not match the
     * resource's declared SHA-256.
     */
    fun openResource(state: CatalogueState.Ready, id: String): ByteArray? {
        val resource = state.content.resource(id) ?: return null
        val bytes = try {
            if (state.imported) {
                val directory = requireNotNull(state.directory)
                val file = File(directory, resource.path)
                // Resource paths that resolve outside the package directory fail here and yield
                // null.
                require(file.canonicalPath.startsWith(directory.canonicalPath + File.separator))
                boundedRead(file, MAX_RESOURCE_BYTES)
            } else {
                context.assets.open("$BUNDLE/${resource.path}").use { boundedRead(it, MAX_RESOURCE_BYTES) }
            }
        } catch (error: Throwable) {
            return null
        }
        return bytes.takeIf { CatalogueCodec.sha256(it) == resource.sha256 }
    }

    fun resolvePinned(pin: RecordingPin): String? = try {
        if (pin.origin != MediaOrigin.PACKAGE_RESOURCE) {
            null
        } else if (pin.bundled) {
            val bundled = bundled()
            val bundledVersion = pin.packageVersion
            // A bundled pin resolves only if the current bundled catalogue has the same id and
            // version as when the pin was made.
            if (bundled.packageId == pin.packageId &&
                bundledVersion != null &&
                bundled.packageVersion == bundledVersion
            ) {
                val resource = bundled.resource(pin.id)
                if (resource != null && resource.sha256 == pin.sha256) "asset:///$BUNDLE/${resource.path}" else null
            } else {
                null
            }
        } else {
            val name = "${pin.packageId}-${pin.packageVersion}"
            if (!NAME.matches(name)) {
                null
            } else {
                val directory = File(packages, name)
                val content = fromDirectory(directory)
                val recorded = identity(name)
                if (recorded == null || digestOf(directory) != recorded) {
                    null
                } else {
                    // This return exits resolvePinned directly, not just the expression.
                    val resource = content.resource(pin.id) ?: return null
                    if (resource.sha256 != pin.sha256) {
                        null
                    } else {
                        Uri.fromFile(File(directory, resource.path)).toString()
                    }
                }
            }
        }
    } catch (error: Throwable) {
        null
    }

    private fun boundedRead(file: File, limit: Long): ByteArray {
        // Checking the length first fails early without reading. The streamed read below still
        // enforces the limit if the file grows meanwhile. The message uses integer division, so a
        // limit of 2,000,000 is reported as 1 MB.
        if (file.length() > limit) {
            throw ContentException("${file.name} is larger than ${limit / 1_048_576} MB")
        }
        return file.inputStream().use { boundedRead(it, limit) }
    }

    private fun boundedRead(input: InputStream, limit: Long): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            total += count
            if (total > limit) {
                throw ContentException("Resource larger than ${limit / 1_048_576} MB")
            }
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }

    companion object {
        const val BUNDLE = "catalogue"
        /**
         * 50 × 1,048,576 bytes.
         */
        const val MAX_PACKAGE_BYTES = 52_428_800L
        /**
         * 5 × 1,048,576 bytes.
         */
        const val MAX_RESOURCE_BYTES = 5_242_880L
        const val PACKAGE_FILE = "package.json"
        /**
         * A name must start with a lowercase letter or digit and end with a hyphen and digits, for
         * example songs-12. The id part may itself contain hyphens.
         */
        private val NAME = Regex("^[a-z0-9][a-z0-9._-]*-[0-9]+$")
    }
}
