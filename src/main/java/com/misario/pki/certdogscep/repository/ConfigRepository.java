/*
 * Spring Data MongoDB repository for stored configuration documents, using only the inherited CRUD
 * methods.
 */
package com.misario.pki.certdogscep.repository;

import com.misario.pki.certdogscep.model.db.ScepConfigDb;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ConfigRepository extends MongoRepository<ScepConfigDb, String>
{
}
