/*
 * A view model that holds only a repository.
 */
package viewmodels

import androidx.lifecycle.ViewModel
import data.Repository

class RepositoryViewModel(val repository: Repository) : ViewModel()
