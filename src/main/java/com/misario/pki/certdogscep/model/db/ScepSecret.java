/*
 * Records one SCEP shared secret by its hash per issuer, with in-use and consumed flags and the
 * fingerprint of a linked device certificate.
 */
package com.misario.pki.certdogscep.model.db;

import com.misario.pki.certdogscep.model.DbCollections;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;
import org.springframework.data.mongodb.core.mapping.Document;

@NoArgsConstructor
@Getter
@Setter
@Document(collection = DbCollections.SCEP_SECRETS)
@CompoundIndexes(@CompoundIndex(name = "issuer_hashedSecret", def = "{'issuerId' : 1, 'hashedSecret': 1}", unique=true))
public class ScepSecret {
    @Id
    private String id;
    private String issuerId;
    private String hashedSecret;
    private String deviceCertFingerprint;
    private boolean inUse;
    private boolean consumed;
}
