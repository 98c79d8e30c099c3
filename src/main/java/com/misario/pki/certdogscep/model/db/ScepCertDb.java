/*
 * Maps one issued certificate record in the SCEP certificates collection, with indexes keeping
 * each issuer and serial number pair unique and each certdogCertId unique. It also keeps request
 * and transaction identifiers and polling state.
 */
package com.misario.pki.certdogscep.model.db;

import java.math.BigInteger;
import java.util.Date;

import com.misario.pki.certdogscep.model.DbCollections;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@NoArgsConstructor
@Getter
@Setter
@Document(collection = DbCollections.SCEP_CERTS)
@CompoundIndexes(@CompoundIndex(name = "issuer_serial_idx", def = "{'issuerId': 1, 'serialNumber': 1}", unique=true))
public class ScepCertDb {
    @Id
    private String id;
    private String issuerId;
    @Indexed(unique=true)
    private String certdogCertId;
    private String certificate;
    /**
     * BigInteger holds serial numbers too large for a long.
     */
    private BigInteger serialNumber;
    private String issuer;
    private String fingerprint;
    private String encryptedChallengePasswordUsed;
    private String transactionId;
    private String requestId;
    private boolean allowPolling;
    private int timesPolled;
    private Date lastPolled;
}
