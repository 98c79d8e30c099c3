/*
 * Spring Data MongoDB repository that gives inherited CRUD access to stored log entries.
 */
package com.misario.pki.certdogscep.repository;

import com.misario.pki.certdogscep.model.LogEntry;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface LogsRepository extends MongoRepository<LogEntry, String>
{
}
