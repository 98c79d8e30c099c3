/*
 * Spring Data MongoDB repository for settings documents, with one lookup by version string that
 * returns null when nothing matches.
 */
package com.misario.pki.certdogscep.repository;

import com.misario.pki.certdogscep.model.db.CertdogSettings;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface CertdogSettingsRepository extends MongoRepository<CertdogSettings, String>
{
	CertdogSettings findByVersion(String version);
}
