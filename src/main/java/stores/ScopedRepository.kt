/*
 * Pairs a repository with an IO task scope.
 */
package stores

import app.modules.TaskScope
import data.Repository

class ScopedRepository(val repository: Repository, val ioScope: TaskScope)
