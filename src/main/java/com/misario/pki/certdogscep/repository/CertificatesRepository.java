/*
 * Spring Data MongoDB repository for stored certificate records, where each query is derived from
 * its method name.
 */
package com.misario.pki.certdogscep.repository;

import com.misario.pki.certdogscep.model.db.ScepCertDb;

import java.math.BigInteger;
import java.util.Date;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface CertificatesRepository extends MongoRepository<ScepCertDb, String>
{
	ScepCertDb findByFingerprint(String fingerprint);
	ScepCertDb findBySerialNumber(BigInteger serialNumber);
	ScepCertDb findByIssuerAndSerialNumber(String issuer, BigInteger serialNumber);
	/**
	 * Both polling lookups match only records of that issuer and transaction whose polling flag is
	 * true.
	 */
	boolean existsByIssuerIdAndTransactionIdAndAllowPollingIsTrue(String issuerId, String transactionId);
	ScepCertDb findByIssuerIdAndTransactionIdAndAllowPollingIsTrue(String issuerId, String transactionId);

	void deleteByAllowPollingIsTrueAndLastPolledBefore(Date date);
	/**
	 * ObjectIds start with a creation timestamp, so this deletes pollable, never-polled records
	 * created before the given id.
	 */
	void deleteByAllowPollingIsTrueAndLastPolledIsNullAndIdLessThan(ObjectId id);
}
