package com.belrilin.lansender

import android.content.Context
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.UUID

/**
 * Deletes interrupted staging sessions (UUID-named entries) left under the
 * private receive and outgoing-batch staging roots.
 */
fun reclaimInterruptedStaging(context: Context) {
    val roots = listOf(
        File(context.filesDir, "receiving"),
        File(context.cacheDir, "outgoing-batches"),
    )
    for (root in roots) {
        // A missing root has nothing staged, so it is skipped rather than reported.
        if (!root.exists()) continue
        // Staging roots are app-private; a symlinked root is refused.
        check(!Files.isSymbolicLink(root.toPath()))
        // listFiles returns null on I/O failure or a non-directory; this aborts instead of
        // treating it as empty.
        val sessions = root.listFiles() ?: throw IOException("Cannot inspect private staging")
        sessions
            .filter { session ->
                runCatching { UUID.fromString(session.name).toString() == session.name }
                    .getOrDefault(false)
            }
            .forEach { session ->
                // Symlink-safe traversal: Files.delete removes a root symlink
                // itself rather than following it; symlink children are
                // deleted, not followed.
                Files.walkFileTree(session.toPath(), object : SimpleFileVisitor<Path>() {
                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        Files.delete(file)
                        return FileVisitResult.CONTINUE
                    }

                    // Children are deleted first, so the directory is empty by now.
                    override fun postVisitDirectory(dir: Path, failure: IOException?): FileVisitResult {
                        // A directory that could not be fully read stops the whole cleanup.
                        if (failure != null) throw failure
                        Files.delete(dir)
                        return FileVisitResult.CONTINUE
                    }
                })
            }
    }
}
