/*
 * Realm-persisted record whose only field is a Long accession id used as its primary key, so each
 * id is stored once. The constant names that field for queries.
 */
package pritenia.core.message;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class AccessionModel extends RealmObject {
    @PrimaryKey
    private Long accessionId;

    public static final String COLUMN_ACCESSIONID = "accessionId";

    public AccessionModel() {
    }

    public AccessionModel(Long accessionId) {
        this.accessionId = accessionId;
    }

    public Long getAccessionId() {
        return accessionId;
    }

    public void setAccessionId(Long accessionId) {
        this.accessionId = accessionId;
    }
}
