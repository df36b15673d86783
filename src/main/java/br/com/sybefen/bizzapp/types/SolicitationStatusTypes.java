package br.com.sybefen.bizzapp.types;

/**
 * Status of a request (solicitation). The ids are the server's indStatus values.
 */
public enum SolicitationStatusTypes {

    INCLUDED(1, "Aguardando confirmação"),
    ACCEPTED(2, "Confirmado"),
    NOT_ACCEPTED(3, "Não aceito"),
    DONE(4, "Concluído"),
    CANCELED(5, "Cancelado"),
    DIDNT_SHOW_UP(6, "Não compareceu"),
    AUTO_CANCELED(7, "Cancelado automaticamente");

    private final Integer id;
    private final String description;

    SolicitationStatusTypes(Integer id, String description) {
        this.id = id;
        this.description = description;
    }

    public Integer getId() {
        return id;
    }

    /**
     * The label of the status with this id, or null for an unknown id.
     */
    public static String getValueById(Integer id) {
        for (SolicitationStatusTypes type : values()) {
            if (type.id.equals(id)) {
                return type.description;
            }
        }
        return null;
    }
}
