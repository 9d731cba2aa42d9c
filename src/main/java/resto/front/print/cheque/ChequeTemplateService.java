/*
 * Saves a batch of cheque template edits together with the cafe's bill header, bill footer and
 * report header. It first builds the set of templates as they would exist after saving, then
 * checks that no two templates of the same type share a name, and raises any errors before
 * touching settings. It then marks the cafe as updating, sets the texts, strips every incoming
 * template from the main templates, and saves each one. Non-deleted templates flagged main are
 * registered again, and the cafe update is committed.
 */
package resto.front.print.cheque;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.print.cheque.dto.ChequeTemplateUpdateDto;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.RemoteService;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfo;
import resto.validate.ValidationInfoUtils;

@RemoteService(name = "chequeTemplateService")
public class ChequeTemplateService {

	@Op
	public static void createOrUpdateTemplates(@NotNull @Arg("templates") Collection<ChequeTemplateUpdateDto> templates,
 @NotNull @Arg("billFooter") String billFooter,
											   @NotNull @Arg("billHeader") String billHeader,
											   @NotNull @Arg("reportHeader") String reportHeader) {

		SimpleValidationInfo validationInfo = new SimpleValidationInfo();

		// Built once, so each incoming template is checked against stored templates and the other
		// incoming edits together.
		Set<ChequeTemplate> templatesAfterSave = getTemplatesIfSave(templates);

		for(ChequeTemplateUpdateDto template : templates) {
			ChequeTemplate chequeTemplate = template.getChequeTemplateByValue().value();

			// When two templates clash, each side adds its own error.
			validateTemplateUnique(validationInfo, chequeTemplate, templatesAfterSave);
		}

		// Checked before cafe.updating(), so no setting is changed until every template has
		// passed.
		ValidationInfoUtils.assertNoErrors(validationInfo);

		CafeSetup cafe = CafeSetup.getCafe();
		cafe.updating();

		cafe.getChequePrintSettings().setBillFooter(billFooter);
		cafe.getChequePrintSettings().setBillHeader(billHeader);
		cafe.getChequePrintSettings().setReportHeader(reportHeader);
		cafe.getChequePrintSettings().validateHeaderAndFooter();

		// Clearing first means an incoming template whose main flag was dropped loses main status.
		// The loop below adds back those still flagged.
		clearChangedMainChequePrintSettings(templates, cafe.getChequePrintSettings());

		for(ChequeTemplateUpdateDto template : templates) {
			ChequeTemplate savedTemplate = saveOrUpdateChequeTemplate(template);

			boolean isMain = template.isMain();
			// A template saved as deleted never becomes main, even when flagged.
			if(!savedTemplate.isDeleted() && isMain) {
				cafe.getChequePrintSettings().setMainTemplate(savedTemplate);
			}
		}

		cafe.update();
	}

	/**
	 * Stored templates are overlaid by id with incoming ones. For example, stored id1 "Bill"
	 * renamed to "Pre" plus a new id2 "Bill" gives {id1: "Pre", id2: "Bill"}, so a rename frees
	 * the old name.
	 */
	private static Set<ChequeTemplate> getTemplatesIfSave(@NotNull Collection<ChequeTemplateUpdateDto> updates) {
		EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

		Map<Guid, ChequeTemplate> result = Maps.newHashMap();

		for(ChequeTemplate chequeTemplate : entityManager.getAll(ChequeTemplate.class)) {
			result.put(chequeTemplate.getId(), chequeTemplate);
		}

		for(ChequeTemplateUpdateDto updateDto : updates) {
			ChequeTemplate chequeTemplate = updateDto.getChequeTemplateByValue().value();
			result.put(chequeTemplate.getId(), chequeTemplate);
		}

		return Sets.newHashSet(result.values());
	}

	private static void clearChangedMainChequePrintSettings(@NotNull Collection<ChequeTemplateUpdateDto> chequeTemplateUpdateDtos,
															@NotNull ChequePrintSettings chequePrintSettings) {
		for(ChequeTemplateUpdateDto updateDto : chequeTemplateUpdateDtos) {
			Guid chequeId = updateDto.getChequeTemplateByValue().value().getId();
			chequePrintSettings.removeFromMainTemplates(chequeId);
		}
	}

	@NotNull
	private static ChequeTemplate saveOrUpdateChequeTemplate(@NotNull ChequeTemplateUpdateDto template) {
		ByValue<ChequeTemplate> chequeTemplate = template.getChequeTemplateByValue();
		ChequeTemplate savedTemplate = EntityUtil.saveOrUpdateEntity(chequeTemplate);
		// The incoming deleted flag is copied onto the saved entity whenever the two differ.
		if(chequeTemplate.value().isDeleted() != savedTemplate.isDeleted()) {
			savedTemplate.setDeleted(chequeTemplate.value().isDeleted());
		}

		return savedTemplate;
	}

	private static void validateTemplateUnique(@NotNull ValidationInfo validationInfo,
											   @NotNull ChequeTemplate validatedTemplate,
											   @NotNull Set<ChequeTemplate> chequeTemplateUpdates) {
		Guid validatedTemplateId = validatedTemplate.getId();
		for(ChequeTemplate chequeTemplate : chequeTemplateUpdates) {
			// Skipping the same id keeps a template from clashing with its stored copy. Names are
			// compared null-safely, and types by identity. The message depends on whether the
			// other template is deleted.
			if(!chequeTemplate.getId().equals(validatedTemplateId) &&
				Objects.equal(chequeTemplate.getName(), validatedTemplate.getName()) &&
					chequeTemplate.getType() == validatedTemplate.getType()) {
				validationInfo.error(String.format(chequeTemplate.isDeleted() ?
						LocalizationUtil.getMessage(RestoServerErrors.ChequeTemplateService_ALREADY_EXISTS_DELETED):
						LocalizationUtil.getMessage(RestoServerErrors.ChequeTemplateService_ALREADY_EXISTS),
						validatedTemplate.getName()));
			}
		}
	}
}
