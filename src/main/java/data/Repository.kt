/*
 * A repository built around the session DAO.
 */
package data

import storage.SessionDao

class Repository(val sessionDao: SessionDao)
