/*
 * Spring Data MongoDB repository for secrets, looked up by issuer id together with a hash of the
 * secret rather than the secret itself.
 */
package com.misario.pki.certdogscep.repository;

import com.misario.pki.certdogscep.model.db.ScepSecret;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface SecretsRepository extends MongoRepository<ScepSecret, String>
{
	ScepSecret findByIssuerIdAndHashedSecret(String issuerId, String hashedSecret);
}
